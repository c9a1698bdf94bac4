/*
 * Robolectric tests that start the main activity with an intent holding a content folder under
 * "location" and, optionally, an "InstallContent" value, then check which bundled page the web
 * view last loaded and what ended up on disk. Extraction runs in the background, so the tests poll
 * with TestSupport.await, which also idles the main looper so that posted UI work runs. Every test
 * except the permission test grants the permissions before starting the activity.
 */
package com.prilatia.brainfriend.mobile.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The main screen extracts the setup archive, loads the engine and shows its page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Asset folder prefix, so assertions compare whole URLs such as PAGES + "mobile.html".
	 */
	private static final String PAGES = "file:///android_asset/www/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The extra is added only when non-null, so null means no install value at all. setup() takes
	 * the activity through create, start and resume, so the first page load has already happened
	 * when this returns.
	 */
	private BrainFriendMobile start(String location, String installContent) {
		Intent intent = new Intent().putExtra("location", location);
		if (installContent != null)
			intent.putExtra("InstallContent", installContent);
		return Robolectric.buildActivity(BrainFriendMobile.class, intent).setup().get();
	}

	private static String loadedPage(BrainFriendMobile activity) {
		// The web view is read through reflection by field name, so renaming "appView" breaks
		// every test here.
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
	}

	private static File config(BrainFriendMobile activity) {
		// config.ini sits in the app's storage folder, not in the content folder that is being
		// checked.
		return new File(activity.app.getStorageDir(), "config.ini");
	}

	private static String firstLine(File file) throws Exception {
		// This throws on an empty file, which the reset test catches while it waits.
		return Files.readAllLines(file.toPath()).get(0);
	}

	@Test
	public void extractsTheSetupArchiveAndShowsTheStartPage() throws Exception {
		TestSupport.grantPermissions();
		File folder = tmp.newFolder("content");
		// The epub and the "other" entries are expected to be skipped. "quest/../../escape.txt"
		// would land in the temp root or its parent if extraction followed the path, and the
		// assertions below check both places.
		File archive = TestSupport.writeZip(new File(tmp.getRoot(), "setup.zip"), "bfriend.db3", "quest/q1.txt",
				"shelf/books/b.pdf", "shelf/books/b.epub", "shelf/videos/v.mp4", "other/x.txt",
				"quest/../../escape.txt");

		BrainFriendMobile activity = start(folder.getPath(), archive.getPath());
		// Extraction is off the main thread, so the test waits for config.ini and then for the
		// progress dialog to close before it checks anything.
		TestSupport.await("config.ini", () -> config(activity).exists());
		TestSupport.await("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());

		assertEquals(PAGES + "mobile.html", loadedPage(activity));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals("Unzip Archive", shadowOf(progress).getTitle());
		// writeZip fills each entry with its own name, so the content also confirms which entry
		// was written.
		for (String name : new String[] { "bfriend.db3", "quest/q1.txt", "shelf/books/b.pdf", "shelf/videos/v.mp4" })
			assertEquals(name, new String(Files.readAllBytes(new File(folder, name).toPath())));
		assertFalse(new File(folder, "shelf/books/b.epub").exists());
		assertFalse(new File(folder, "other").exists());
		assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
		assertFalse(new File(tmp.getRoot().getParentFile(), "escape.txt").exists());
		assertEquals(folder.getPath(), firstLine(config(activity)));
		// The engine's answer to "q" is JSON whose "path" must match the folder that config.ini
		// recorded.
		assertEquals(folder.getPath(), new JSONObject(bfApp.exec("q", "[]")).getString("path"));
	}

	@Test
	public void asksForPermissionsFirstAndStartsOnceTheyAreGranted() throws Exception {
		BrainFriendMobile activity = start(tmp.newFolder("content").getPath(), null);

		assertEquals(PAGES + "permissions.html", loadedPage(activity));
		// Request code 1 must match the code passed back below, or the result would not restart
		// the screen.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(TestSupport.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		TestSupport.grantPermissions();
		// Robolectric only records the request, so the test grants the permissions and then
		// delivers the result to the activity itself.
		activity.onRequestPermissionsResult(1, TestSupport.PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(PAGES + "mobile.html", loadedPage(activity));
	}

	@Test
	public void showsTheErrorPageOnAnUnsupportedCpu() throws Exception {
		TestSupport.grantPermissions();
		// CPU_ABI is a static field, so it is restored in finally to keep later tests from seeing
		// "mips".
		String abi = Build.CPU_ABI;
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
		try {
			assertEquals(PAGES + "error.html", loadedPage(start(tmp.newFolder("content").getPath(), null)));
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		}
	}

	@Test
	public void resetDropsConfigAndExtractsAgainFromTheDownloadedArchive() throws Exception {
		TestSupport.grantPermissions();
		File folder = tmp.newFolder("content");
		// With "reset" the archive is taken from tmp/setup.zip inside the content folder instead
		// of from an intent path.
		TestSupport.writeZip(new File(folder, "tmp/setup.zip"), "quest/q2.txt");
		BrainFriendMobile first = start(folder.getPath(), "reset");
		TestSupport.await("extraction", () -> new File(folder, "quest/q2.txt").exists() && config(first).exists());
		// A stale config and a deleted file force the second start to redo both the config and the
		// extraction.
		Files.write(config(first).toPath(), "stale\n".getBytes());
		new File(folder, "quest/q2.txt").delete();

		BrainFriendMobile again = start(folder.getPath(), "reset");
		TestSupport.await("extraction", () -> new File(folder, "quest/q2.txt").exists());
		// The file may be missing, empty or half rewritten while it is polled, so any exception
		// counts as not ready yet.
		TestSupport.await("config.ini", () -> {
			try {
				return firstLine(config(again)).equals(folder.getPath());
			} catch (Exception e) {
				return false;
			}
		});
	}
}
