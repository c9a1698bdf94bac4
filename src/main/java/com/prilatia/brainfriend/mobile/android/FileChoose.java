/*
 * Lets the user browse folders under external storage and pick one as the place to keep
 * BrainFriend, returning the chosen path in a "GetPath" result extra. onCreate starts at the
 * external storage root and asks for permissions. Once they are held, listDirectory fills the list
 * with subfolders and a parent entry. Clicking the parent entry moves currentDir up and relists.
 * Clicking a folder opens a dialog whose Open and Use Folder listeners receive this activity and
 * the item. returnSelectedPath builds the final path from currentDir and a folder name, sets
 * RESULT_OK and finishes the activity.
 */
package com.prilatia.brainfriend.mobile.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FileItem;
import unnamed.FileListAdapter;
import unnamed.NameDialogFragment;
import unnamed.OpenFolderListener;
import unnamed.UseFolderListener;

public class FileChoose extends ListActivity {

	/**
	 * Folder whose contents are shown. listDirectory never updates it, so code that relists
	 * another folder must set it first, as the parent-entry click does.
	 */
	public File currentDir;
	/**
	 * Replaced on every listDirectory call. onListItemClick reads items from it by position, so it
	 * must be set before any click arrives.
	 */
	public FileListAdapter fileAdapter;

	/**
	 * Static forwarder to returnSelectedPath on the given activity.
	 */
	public static void selectPath(FileChoose choose, String newDir) {
		choose.returnSelectedPath(newDir);
	}

	public static File getCurrentDir(FileChoose choose) {
		return choose.currentDir;
	}

	/**
	 * Returns the stored directory, so a caller can assign it and use it in one expression.
	 */
	public static File setCurrentDir(FileChoose choose, File dir) {
		choose.currentDir = dir;
		return dir;
	}

	/**
	 * Lists dir without changing currentDir; callers set currentDir separately when they need
	 * both.
	 */
	public static void showDirectory(FileChoose choose, File dir) {
		choose.listDirectory(dir);
	}

	/**
	 * Every branch sets RESULT_OK and finishes, so one call always ends the chooser. Names are
	 * matched case-insensitively. A name containing "sdcard" ends up with no BrainFriend suffix.
	 * Example: currentDir /storage/emulated/0 with newDir "Android" gives
	 * /storage/emulated/0/Android/data/com.prilatia.brainfriend.mobile.android/BrainFriend/.
	 */
	public final void returnSelectedPath(String newDir) {
		// The "sdcard" test is case-sensitive, unlike the folder-name checks inside each branch.
		Intent result = new Intent();

		if (newDir.contains("sdcard")) {

			if (newDir.equalsIgnoreCase("android")) {
				result.putExtra("GetPath", currentDir.toString() + "/" + newDir
						+ "/android/data/com.prilatia.brainfriend.mobile.android/BrainFriend/");
				setResult(RESULT_OK, result);
				finish();
			} else if (newDir.equalsIgnoreCase("data")) {
				result.putExtra("GetPath", currentDir.toString() + "/" + newDir
						+ "/com.prilatia.brainfriend.mobile.android/BrainFriend/");
				setResult(RESULT_OK, result);
				finish();
			} else {
				result.putExtra("GetPath", currentDir.toString() + "/" + newDir);
				setResult(RESULT_OK, result);
				finish();
			}

		} else {
			// For "data", currentDir /storage/emulated/0/Android gives
			// /storage/emulated/0/Android/data/com.prilatia.brainfriend.mobile.android/BrainFriend/.
			if (newDir.equalsIgnoreCase("android")) {
				result.putExtra("GetPath", currentDir.toString() + "/" + newDir
						+ "/data/com.prilatia.brainfriend.mobile.android/BrainFriend/");
				setResult(RESULT_OK, result);
				finish();
			} else if (newDir.equalsIgnoreCase("data")) {
				result.putExtra("GetPath", currentDir.toString() + "/" + newDir
						+ "/com.prilatia.brainfriend.mobile.android/BrainFriend/");
				setResult(RESULT_OK, result);
				finish();
			} else {
				// Any other name only gets BrainFriend appended. For example, "Docs" under
				// /storage/emulated/0 gives /storage/emulated/0/Docs/BrainFriend/.
				result.putExtra("GetPath", currentDir.toString() + "/" + newDir + "/BrainFriend/");
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts at the external storage root. The list stays empty until a permission check lets
		// listDirectory run.
		currentDir = new File(Environment.getExternalStorageDirectory().getPath());
		ensurePermissions();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position indexes the adapter from the last listDirectory call, where the parent entry,
		// when present, is at position 0.
		FileItem fileItem = fileAdapter.getItem(position);

		// Parent folder : up
		if (fileItem.getImage().equalsIgnoreCase("arrow")) {
			// The parent entry holds dir.getParent() as its path, so this step moves exactly one
			// level up.
			currentDir = new File(fileItem.getPath());
			listDirectory(currentDir);
		}
		// Inside folder : ask whether to open or use it
		else

				if (fileItem.getImage().equalsIgnoreCase("directory_icon1")) {
			// The dialog does no work of its own; each button hands this activity and the clicked
			// item to its listener.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CustomDialog);
			dialog.setTitle("Selected Folder: " + fileItem.getName());
			dialog.setMessage("Select \"Use Folder\" to store BrainFriend in the current folder");
			dialog.setNegativeButton("Open", new OpenFolderListener(this, fileItem))

					.setPositiveButton("Use Folder", new UseFolderListener(this, fileItem));
			AlertDialog alert = dialog.create();
			alert.show();
		} else

		// Select folder
		if (fileItem.getImage().equalsIgnoreCase("select_button")) {
			NameDialogFragment nameDiag = NameDialogFragment.newInstance();
			nameDiag.show(getFragmentManager(), "NameDialog");
		}

	}

	/**
	 * Rebuilds the list from scratch. Each subfolder of dir becomes an entry showing its child
	 * count and modified time, sorted by FileItem's ordering, with a parent entry on top unless
	 * dir is named "0".
	 */
	public final void listDirectory(File dir) {
		// listFiles returns null for a folder that cannot be read. The for loop then throws inside
		// the try, the catch ignores it, and the list shows no subfolders.
		File[] dirs = dir.listFiles();
		this.setTitle("Selected Folder: " + dir.getName());

		List<FileItem> dir_bin = new ArrayList<FileItem>();
		List<FileItem> file_bin = new ArrayList<FileItem>();

		try {
			for (File file : dirs) {
				Date lastModDate = new Date(file.lastModified());
				DateFormat formatter = DateFormat.getDateTimeInstance();
				String date_modify = formatter.format(lastModDate);

				if (file.isDirectory()) {
					File[] children = file.listFiles();
					// A subfolder that cannot be listed counts as 0 items. For example, a folder
					// with 3 children shows "3 items".
					int childCount = 0;
					if (children != null)
						childCount = children.length;
					else
						childCount = 0;
					String num_item = String.valueOf(childCount);
					if (childCount == 0)
						num_item = num_item + " item";
					else
						num_item = num_item + " items";
					dir_bin.add(
							new FileItem(file.getName(), num_item, date_modify, file.getAbsolutePath(), "directory_icon1"));
				}
			}
		} catch (Exception e) {
		}

		// Collections.sort uses FileItem's natural ordering, so FileItem must be Comparable.
		Collections.sort(dir_bin);
		Collections.sort(file_bin);
		dir_bin.addAll(file_bin);

		// For a start folder such as /storage/emulated/0 the name is "0", so the user cannot go
		// above it. Any folder named "0" gets the same treatment.
		if (!dir.getName().equalsIgnoreCase("0")) {
			dir_bin.add(0, new FileItem("Parent Directory", "", "", dir.getParent(), "arrow"));
		}

		fileAdapter = new FileListAdapter(FileChoose.this, R.layout.activity_file_choose, dir_bin);
		setListAdapter(fileAdapter);
		final Window window = getWindow();
		// Width wraps the content, and the height is reset to 650 pixels on every relist.
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 650);

	}

	/**
	 * Returns false only when a permission request has just been sent; the list is then filled
	 * from onRequestPermissionsResult. On M and later with everything granted, checkPermissions
	 * has already listed currentDir. Below M, the list is filled here.
	 */
	public boolean ensurePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!this.checkPermissions()) {
				// Request code 1 is the value onRequestPermissionsResult matches.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return false;
			} else {
				return true;
			}
		} else {
			listDirectory(currentDir);
		}
		return true;
	}

	/**
	 * Below M, permissions are granted at install, so this returns true without listing. On M and
	 * later, it lists currentDir as a side effect when all six permissions are held.
	 */
	public final boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
				listDirectory(currentDir);
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Only the first result, READ_PHONE_STATE in the requested order, is tested here.
			// checkPermissions then rechecks all six and lists currentDir when they are all held.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				if (checkPermissions()) {
					listDirectory(currentDir);
				}
			} else {
				// If the first permission is denied, this message shows and the list stays empty,
				// but the activity remains open.
				Toast.makeText(this, "You do not have enough permissions to start BrainFriend.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
