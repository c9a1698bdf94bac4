/*
 * Tests BfAppPlugin, taken from the plugin manager of a fully started main activity. Each call
 * gets a CallbackContext that queues results instead of sending them to the page, so the
 * assertions read that queue. The tests cover query forwarding with dopost, rejection of unknown
 * actions, unpacking from a file and from bytes with matching progress reports, and the package
 * check.
 */
package com.prilatia.brainfriend.mobile.android;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The page's bridge to the engine, unpacking a package, and the package check. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/**
	 * The last entry points outside the target folder. It is still reported in the progress
	 * messages, but it must not be written.
	 */
	private static final String[] PACKAGE = { "a/1.txt", "a/2.txt", "b/3.txt", "../escape.txt" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BfAppPlugin plugin;
	private CordovaWebView webView;
	/**
	 * The queue blocks, so the test can wait up to ten seconds for an answer delivered from
	 * another thread.
	 */
	private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

	@Before
	public void startMainScreen() throws Exception {
		// Permissions are granted before the start so the activity goes past the permissions page,
		// as in MainScreenTest.
		TestSupport.grantPermissions();
		Intent intent = new Intent().putExtra("location", tmp.newFolder("content").getPath());
		BrainFriendMobile activity = Robolectric.buildActivity(BrainFriendMobile.class, intent).setup().get();
		webView = ReflectionHelpers.getField(activity, "appView");
		plugin = (BfAppPlugin) webView.getPluginManager().getPlugin("BfAppPlugin");
	}

	private CallbackContext callback() {
		// Overriding sendPluginResult keeps results away from the web view. The "page" id is never
		// checked here.
		return new CallbackContext("page", webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		};
	}

	@Test
	public void dopostHandsTheEngineAnswerToTheCallback() throws Exception {
		// The expected answer echoes the query and wraps the params object as element 0 of a
		// "params" array.
		assertTrue(plugin.execute("dopost", new JSONArray("[\"select * from quest\", {\"id\": 7}]"), callback()));
		PluginResult result = results.poll(10, TimeUnit.SECONDS);

		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONObject answer = new JSONObject(result.getStrMessage());
		assertEquals("select * from quest", answer.getString("query"));
		assertEquals(7, answer.getJSONArray("params").getJSONObject(0).getInt("id"));
		// An unknown action returns false rather than throwing.
		assertFalse(plugin.execute("other", new JSONArray("[\"select 1\", {}]"), callback()));
	}

	/** The entries that the page was told of, as name:done/size. */
	private List<String> progress() throws Exception {
		List<String> entries = new ArrayList<>();
		for (PluginResult result : results) {
			String message = result.getStrMessage();
			// Each message is script text, and the JSON argument sits between
			// "$_bfApp_tmp_func_arg=" (21 characters, hence the +21) and the last ";$_bfApp". For
			// "…$_bfApp_tmp_func_arg={…};$_bfApp…" the result is just "{…}".
			String arg = message.substring(message.indexOf("$_bfApp_tmp_func_arg=") + 21, message.lastIndexOf(";$_bfApp"));
			JSONObject file = new JSONObject(arg).getJSONObject("filedetails");
			// For example, the second of four entries gives "a/2.txt:2/4".
			entries.add(file.getString("name") + ":" + file.getInt("done") + "/" + file.getInt("size"));
		}
		return entries;
	}

	@Test
	public void unzipFileExtractsThePackageAndReportsEachEntry() throws Exception {
		File archive = TestSupport.writeZip(new File(tmp.getRoot(), "package.zip"), PACKAGE);
		File folder = new File(tmp.getRoot(), "unpacked");

		assertTrue(plugin.unzipFile(archive.getPath(), folder.getPath(), callback(), "pkg"));
		for (String name : new String[] { "a/1.txt", "a/2.txt", "b/3.txt" })
			assertEquals(name, new String(Files.readAllBytes(new File(folder, name).toPath())));
		assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
		List<String> fromFile = progress();
		// The escaping entry still counts as 4/4, so progress counts every entry, including ones
		// that are not written.
		assertEquals(List.of("a/1.txt:1/4", "a/2.txt:2/4", "b/3.txt:3/4", "../escape.txt:4/4"), fromFile);

		results.clear();
		// Unpacking the same archive from bytes must report exactly the same sequence as unpacking
		// it from the file.
		assertTrue(plugin.unzipStream(null, new File(tmp.getRoot(), "bytes").getPath(), true, false,
				Files.readAllBytes(archive.toPath()), callback(), "pkg", null));
		assertEquals(fromFile, progress());
	}

	@Test
	public void isPackageInstalledKnowsTheAppItself() {
		assertTrue(plugin.isPackageInstalled("com.prilatia.brainfriend.mobile.android"));
		assertFalse(plugin.isPackageInstalled("com.example.not.installed"));
	}
}
