/*
 * Robolectric tests for the launcher activity's first start and later starts. Before each test a
 * local HTTP server on a free loopback port serves a zip with two entries at /tmp/setup.zip.
 * launch points downloadUrl at the server's /tmp/ folder, so the install listeners, which append
 * "setup.zip", fetch from it. Network state is faked per test, downloads run on real threads and
 * are awaited, and the outcomes are read from the shadow's queue of started activities and from
 * the shown dialogs.
 */
package com.prilatia.brainfriend.mobile.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's package dialog and download, its path dialog, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private HttpServer server;
	/**
	 * The exact bytes served, compared with the downloaded file.
	 */
	private byte[] archive;

	@Before
	public void serveContent() throws Exception {
		archive = TestSupport.zip("bfriend.db3", "quest/q1.txt");
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tmp/setup.zip", exchange -> {
			// Sending a known length gives the client a content length, so the download reports
			// progress up to 100.
			exchange.sendResponseHeaders(200, archive.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(archive);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	private AlertDialog launch() {
		AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
		// This is set after setup and before any click, so every download started later uses the
		// local server.
		activity.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/tmp/";
		return activity;
	}


	/**
	 * A null state removes that network type. Otherwise an available network info of that type is
	 * made, with the detailed state of the same name.
	 */
	private static void setNetwork(int type, NetworkInfo.State state) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(type, state == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
	}

	@Test
	public void installInDeviceDownloadsTheContentAndOpensTheMainScreen() throws Exception {
		// A Wi-Fi-only tablet: it has no mobile network at all.
		setNetwork(ConnectivityManager.TYPE_MOBILE, null);
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		AlertDialog activity = launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The negative button is the device choice, whose target is getDeviceStoragePath.
		TestSupport.click(TestSupport.shownDialog("SELECT PREFERRED PACKAGE"), DialogInterface.BUTTON_NEGATIVE);

		// Waits for the download thread, because the main screen starts only after the download
		// ends.
		TestSupport.await("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		String folder = activity.getDeviceStoragePath();
		// Progress reached 100 because the server sent a length, and the dialog was dismissed when
		// the download ended.
		assertEquals(100, activity.pDialog.getProgress());
		assertTrue(!activity.pDialog.isShowing());
		assertArrayEquals(archive, Files.readAllBytes(new File(folder + "tmp/setup.zip").toPath()));
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrainFriendMobile.class.getName(), main.getComponent().getClassName());
		assertEquals(folder, main.getStringExtra("location"));
		// Exactly one activity must have been started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installInSdCardDownloadsIntoTheSdCardFolder() throws Exception {
		AlertDialog activity = launch();
		TestSupport.click(TestSupport.shownDialog("SELECT PREFERRED PACKAGE"), DialogInterface.BUTTON_POSITIVE);

		TestSupport.await("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		String folder = shadowOf(activity).getNextStartedActivity().getStringExtra("location");
		// On the card itself, as stubs/mount shows it, not in a folder named after it.
		assertEquals(activity.getSdCardAppPath(false) + "/", folder);
		// The SD-card app folder must lie under the test's sdcard stub tree.
		assertTrue(folder.endsWith("/target/sdcard/storage/sdcard1/Android/data/" + activity.getPackageName() + "/"));
		assertArrayEquals(archive, Files.readAllBytes(new File(folder + "tmp/setup.zip").toPath()));
	}

	@Test
	public void offlineShowsTheNetworkAlertAndOkBringsThePackageDialogBack() {
		// With both types disconnected, the device counts as offline.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			setNetwork(type, NetworkInfo.State.DISCONNECTED);
		AlertDialog activity = launch();
		TestSupport.click(TestSupport.shownDialog("SELECT PREFERRED PACKAGE"), DialogInterface.BUTTON_NEGATIVE);

		android.app.AlertDialog alert = TestSupport.shownDialog("Network Alert");
		// OK is this alert's neutral button.
		TestSupport.click(alert, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(!alert.isShowing());
		TestSupport.shownDialog("SELECT PREFERRED PACKAGE");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFailedDownloadOpensNoMainScreen() throws Exception {
		AlertDialog activity = launch();
		// No server context matches /tmp/missing/setup.zip, so the server answers 404 and
		// getInputStream throws.
		activity.downloadUrl += "missing/";
		TestSupport.click(TestSupport.shownDialog("SELECT PREFERRED PACKAGE"), DialogInterface.BUTTON_NEGATIVE);

		// The toast marks the end of the failed download.
		TestSupport.await("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		TestSupport.shownDialog("SELECT PREFERRED PACKAGE");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void laterStartsOpenTheMainScreenAtTheConfiguredLocation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The file is written where the launcher reads it: the external files folder when storage
		// is mounted, otherwise the internal one.
		File config = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? context.getExternalFilesDir(null) : context.getFilesDir(), "config.ini");
		// The location is on the first line, and the launcher must drop the trailing newline.
		Files.write(config.toPath(), "/content/here\n".getBytes());
		AlertDialog activity = launch();

		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrainFriendMobile.class.getName(), main.getComponent().getClassName());
		assertEquals("/content/here", main.getStringExtra("location"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A configured start shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void pathDialogChoosesConfirmsAndStartsTheMainScreen() {
		AlertDialog activity = launch();
		activity.showLocationDialog();
		android.app.AlertDialog dialog = TestSupport.shownDialog("Select Installation Path");
		// The device path is the default choice.
		assertEquals(activity.getDeviceStoragePath(), activity.pathView.getText().toString());
		RadioGroup group = activity.radioGroup;
		// Checking the second button switches the path to the install directory; checking the
		// first switches it back to the device path.
		group.check(group.getChildAt(1).getId());
		String sdCard = activity.getInstallDirectory();
		assertEquals(sdCard, activity.pathView.getText().toString());
		group.check(group.getChildAt(0).getId());
		assertEquals(activity.getDeviceStoragePath(), activity.pathView.getText().toString());

		// A path without "/Android/" is denied, and the denial's neutral button reopens the path
		// dialog.
		activity.pathView.setText("/data/elsewhere/");
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		TestSupport.click(TestSupport.shownDialog("Access Denied!"), DialogInterface.BUTTON_NEUTRAL);
		dialog = TestSupport.shownDialog("Select Installation Path");

		activity.pathView.setText(sdCard);
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		android.app.AlertDialog confirm = TestSupport.shownDialog("Confirm selection..");
		// The confirmation message must name the chosen path.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(sdCard));
		TestSupport.click(confirm, DialogInterface.BUTTON_POSITIVE);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrainFriendMobile.class.getName(), main.getComponent().getClassName());
		assertEquals(sdCard, main.getStringExtra("location"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelClosesTheLauncher() {
		AlertDialog activity = launch();
		activity.showLocationDialog();
		// The negative button is Cancel.
		TestSupport.click(TestSupport.shownDialog("Select Installation Path"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
