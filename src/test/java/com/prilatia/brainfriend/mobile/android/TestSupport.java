/*
 * Helpers shared by the tests. They grant a fixed permission set on the application, build zips
 * whose entries contain their own names so that content shows which entry was written, write plain
 * files, check and tap dialogs, and poll conditions. await and click both idle the main looper, so
 * work that background threads post to the UI runs before a condition is checked.
 */
package com.prilatia.brainfriend.mobile.android;

import android.Manifest;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: archives, permissions and waiting on background work. */
final class TestSupport {

	/**
	 * Order matters, because MainScreenTest compares this array with assertArrayEquals against the
	 * permissions the activity requests.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private TestSupport() {
	}

	static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	/** A zip whose entries each hold their own name. */
	static byte[] zip(String... names) throws IOException {
		// Entries are written in the order given, and names containing ".." are kept as they are
		// so that tests can check that extraction stays inside the target folder.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static File writeZip(File file, String... names) throws IOException {
		// Parent folders are created so that nested targets such as tmp/setup.zip can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), zip(names));
		return file;
	}

	/**
	 * Subfolders are not created, so names must be plain file names. The IOException is rethrown
	 * unchecked so callers need no throws clause.
	 */
	static void writeFiles(File folder, String... names) {
		folder.mkdirs();
		try {
			for (String name : names)
				Files.write(new File(folder, name).toPath(), name.getBytes());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dialog shown last, checked to be showing with this title. */
	static android.app.AlertDialog shownDialog(String title) {
		// The cast fails if the latest dialog is not an AlertDialog.
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Taps a dialog's button and runs what the tap posts. */
	static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the ten-second limit. The condition is checked after each idle,
		// so a condition that already holds returns without sleeping.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}
