/*
 * Robolectric tests for picking an install folder. From the launcher's path dialog, Browse opens
 * ExplorerMain, which lists internal storage and the SD card; choosing one opens FileChoose or
 * FileChooseSD for a result. The helpers drive this chain of results by hand: startForResult
 * builds the activity the caller just asked for, using the same intent, and returnResult feeds a
 * finished activity's result back to its caller. Rows are checked as "name|data" strings, and each
 * tap idles the main looper so the dialogs it opens are showing.
 */
package com.prilatia.brainfriend.mobile.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, the two folder choosers, and the chosen path back in the install dialog. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * A fresh folder for each test, used as the fake storage root in the SD-card case.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static <T extends Activity> T startForResult(Activity caller, Class<T> type) {
		// Peeking leaves the intent queued, so returnResult can later take it with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs the whole start sequence, so the chooser has already listed its folder when
		// it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished activity's result back to the activity that started it. */
	private static void returnResult(Activity caller, Activity finished) {
		ShadowActivity shadow = shadowOf(finished);
		// The chooser must have called finish; otherwise no result has been set to pass on.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadow.getResultCode(), shadow.getResultIntent());
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The parent row has empty data, so it reads "Parent Directory|".
			FileItem item = (FileItem) list.getAdapter().getItem(i);
			rows.add(item.getName() + "|" + item.getData());
		}
		return rows;
	}

	private static void tap(ListView list, String name) {
		// Clicks every row with that name, then idles the main looper so the posted work and
		// dialogs settle.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(list).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog browseFromThePathDialog() {
		AlertDialog launcher = Robolectric.buildActivity(AlertDialog.class).setup().get();
		launcher.showLocationDialog();
		// Browse is taken as the third child of the path field's parent, and its text is checked
		// so that a layout change fails loudly.
		View browse = ((ViewGroup) launcher.pathView.getParent()).getChildAt(2);
		assertEquals("Browse", ((TextView) browse).getText().toString());
		browse.performClick();
		return launcher;
	}

	@Test
	public void internalStorageFolderBecomesTheInstallPath() {
		// Android and Empty hold nothing and books holds two files, so the rows should read "0
		// item" and "2 items".
		TestSupport.grantPermissions();
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Android").mkdirs();
		new File(root, "books").mkdirs();
		new File(root, "Empty").mkdirs();
		TestSupport.writeFiles(new File(root, "books"), "a.pdf", "b.pdf");

		AlertDialog launcher = browseFromThePathDialog();
		ExplorerMain explorer = startForResult(launcher, ExplorerMain.class);
		assertEquals(Arrays.asList("Internal Storage", "SD Card"),
				Arrays.asList(explorer.listView.getItemAtPosition(0), explorer.listView.getItemAtPosition(1)));
		shadowOf(explorer.listView).performItemClick(0);
		FileChoose choose = startForResult(explorer, FileChoose.class);
		ListView list = choose.getListView();
		// After the parent row, the folders are sorted ignoring case.
		assertEquals(Arrays.asList("Parent Directory|", "Android|0 item", "books|2 items", "Empty|0 item"), rows(list));
		View books = list.getAdapter().getView(2, null, list);
		assertEquals("2 items", ((TextView) books.findViewById(R.id.filedata)).getText().toString());
		assertTrue(((TextView) books.findViewById(R.id.filedate)).getText().length() > 0);

		tap(list, "books");
		// The negative button opens the folder. books has files but no subfolders, so only the
		// parent row remains.
		TestSupport.click(TestSupport.shownDialog("Selected Folder: books"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(new File(root, "books"), choose.currentDir);
		assertEquals(Arrays.asList("Parent Directory|"), rows(list));
		tap(list, "Parent Directory");
		// Back at the root, the four rows return.
		assertEquals(4, list.getAdapter().getCount());

		tap(list, "Android");
		TestSupport.click(TestSupport.shownDialog("Selected Folder: Android"), DialogInterface.BUTTON_POSITIVE);
		// Choosing Android returns the app's data folder under it plus "BrainFriend/", not the
		// tapped folder itself.
		String expected = root + "/Android/data/com.prilatia.brainfriend.mobile.android/BrainFriend/";
		assertEquals(expected, shadowOf(choose).getResultIntent().getStringExtra("GetPath"));
		// Results go back up in order: from the chooser to the explorer, then from the explorer to
		// the launcher, which puts the path into pathView.
		returnResult(explorer, choose);
		returnResult(launcher, explorer);
		assertEquals(expected, launcher.pathView.getText().toString());
	}

	@Test
	public void sdCardListsNonEmptyFoldersAndReturnsTheChosenOne() {
		TestSupport.grantPermissions();
		File top = new File(tmp.getRoot(), "storage");
		// Internal storage is moved to storage/emulated/0 under the temporary folder. sdempty has
		// no files and sdcard1 has one, and only sdcard1 is expected to be listed.
		ShadowEnvironment.setExternalStorageDirectory(new File(top, "emulated/0").toPath());
		new File(top, "sdempty").mkdirs();
		TestSupport.writeFiles(new File(top, "sdcard1"), "x");

		AlertDialog launcher = browseFromThePathDialog();
		ExplorerMain explorer = startForResult(launcher, ExplorerMain.class);
		shadowOf(explorer.listView).performItemClick(1);
		FileChooseSD sd = startForResult(explorer, FileChooseSD.class);
		List<String> rows = rows(sd.getListView());
		// The data text is compared exactly, including "1 items".
		assertEquals(Arrays.asList("sdcard1|1 items"), rows);

		tap(sd.getListView(), "sdcard1");
		TestSupport.click(TestSupport.shownDialog("Selected Folder: sdcard1"), DialogInterface.BUTTON_POSITIVE);
		returnResult(explorer, sd);
		returnResult(launcher, explorer);
		// The SD result is the chosen folder plus "BrainFriend/".
		assertEquals(top + "/sdcard1/BrainFriend/", launcher.pathView.getText().toString());
	}

	@Test
	public void choosersAskForPermissionsAndARefusalShowsAToast() {
		// Each chooser asks for permissions on start with request code 1, and a denial must show
		// the refusal toast.
		for (Class<? extends Activity> type : Arrays.asList(FileChoose.class, FileChooseSD.class)) {
			Activity chooser = Robolectric.buildActivity(type).setup().get();
			assertEquals(1, shadowOf(chooser).getLastRequestedPermission().requestCode);
			chooser.onRequestPermissionsResult(1, TestSupport.PERMISSIONS,
					new int[] { PackageManager.PERMISSION_DENIED });
			assertEquals("You do not have enough permissions to start BrainFriend.", ShadowToast.getTextOfLatestToast());
		}
	}
}
