/*
 * Lets the user browse folders from the storage mount directory downward and choose one, returning
 * currentDir plus the chosen name and "/BrainFriend/" in a "GetPath" result extra. onCreate climbs
 * two levels above the external storage directory and asks for permissions. Once they are held,
 * listDirectory shows only non-empty subfolders plus a parent entry. Parent clicks move currentDir
 * up and relist. Folder clicks open a dialog whose Open and Use Directory listeners receive this
 * activity and the item.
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
import unnamed.OpenDirectoryListener;
import unnamed.UseDirectoryListener;

public class FileChooseSD extends ListActivity {

	/**
	 * Folder being shown. listDirectory does not update it, so the parent-entry click sets it
	 * before relisting.
	 */
	public File currentDir;
	/**
	 * Rebuilt by each listDirectory call and read by position in onListItemClick.
	 */
	public FileListAdapter fileAdapter;

	/**
	 * Static forwarders below give other classes access to this activity's path, directory and
	 * listing.
	 */
	public static void selectPath(FileChooseSD sd, String newDir) {
		sd.returnSelectedPath(newDir);
	}

	public static File getCurrentDir(FileChooseSD sd) {
		return sd.currentDir;
	}

	public static File setCurrentDir(FileChooseSD sd, File dir) {
		sd.currentDir = dir;
		return dir;
	}

	public static void showDirectory(FileChooseSD sd, File dir) {
		sd.listDirectory(dir);
	}

	/**
	 * Always appends /BrainFriend/. For example, currentDir /storage with "card" gives
	 * /storage/card/BrainFriend/. Then it sets RESULT_OK and finishes.
	 */
	public final void returnSelectedPath(String newDir) {
		Intent result = new Intent();
		result.putExtra("GetPath", currentDir.toString() + "/" + newDir + "/BrainFriend/");
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Two getParent steps: /storage/emulated/0 becomes /storage/emulated, then /storage. That
		// is the folder where listDirectory stops offering a parent entry.
		currentDir = new File(Environment.getExternalStorageDirectory().getParent());
		currentDir = new File(currentDir.getParent());
		ensurePermissions();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Indexes the adapter from the last listing, where the parent entry, when present, is at
		// position 0.
		FileItem fileItem = fileAdapter.getItem(position);

		// Parent folder : up
		if (fileItem.getImage().equalsIgnoreCase("arrow")) {
			// The parent entry's path is dir.getParent(), so this step goes up one level.
			currentDir = new File(fileItem.getPath());
			listDirectory(currentDir);
		}
		// Inside folder : ask whether to open or use it
		else

				if (fileItem.getImage().equalsIgnoreCase("directory_icon1")) {
			// The buttons only pass this activity and the item to their listeners.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CustomDialog);
			dialog.setTitle("Selected Folder: " + fileItem.getName());
			dialog.setMessage("Select \"Use Directory\" to store BrainFriend content in the current folder");
			dialog.setNegativeButton("Open", new OpenDirectoryListener(this, fileItem))

					.setPositiveButton("Use Directory", new UseDirectoryListener(this, fileItem));
			AlertDialog alert = dialog.create();
			alert.show();
		} else

		// Select folder
		if (fileItem.getImage().equalsIgnoreCase("select_button")) {
			NameDialogFragment nameDiag = NameDialogFragment.newInstance();
			nameDiag.show(getFragmentManager(), "NameDialog");
		}

	}

	public final void listDirectory(File dir) {
		// A null result for an unreadable folder makes the loop throw inside the try; the empty
		// catch leaves no subfolders listed.
		File[] dirs = dir.listFiles();
		this.setTitle("Current Dir: " + dir.getName());

		List<FileItem> dir_bin = new ArrayList<FileItem>();
		List<FileItem> file_bin = new ArrayList<FileItem>();

		try {
			for (File file : dirs) {
				Date lastModDate = new Date(file.lastModified());
				DateFormat formatter = DateFormat.getDateTimeInstance();
				String date_modify = formatter.format(lastModDate);

				if (file.isDirectory()) {
					File[] children = file.listFiles();
					int childCount = 0;
					if (children != null)
						childCount = children.length;
					else
						childCount = 0;
					// A folder that cannot be listed counts as 0, so the check below leaves it
					// out.
					String num_item = String.valueOf(childCount);
					if (childCount == 0)
						num_item = num_item + " item";
					else
						num_item = num_item + " items";
					// only non-empty folders are listed
					if (childCount > 0)
						dir_bin.add(new FileItem(file.getName(), num_item, date_modify, file.getAbsolutePath(),
								"directory_icon1"));
				}
			}
		} catch (Exception e) {
		}

		// Sorting relies on FileItem's natural ordering.
		Collections.sort(dir_bin);
		Collections.sort(file_bin);
		dir_bin.addAll(file_bin);

		// "storage" is the start folder's name, so the list offers no way above it. Any other
		// folder named "storage" also loses its parent entry.
		if (!dir.getName().equalsIgnoreCase("storage")) {
			dir_bin.add(0, new FileItem("Parent Directory", "", "", dir.getParent(), "arrow"));
		}

		fileAdapter = new FileListAdapter(FileChooseSD.this, R.layout.activity_file_choose, dir_bin);
		setListAdapter(fileAdapter);
		final Window window = getWindow();
		// Height is fixed at 600 pixels on every relist.
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 600);

	}

	/**
	 * Returns false only after sending a request. On M and later with everything held,
	 * checkPermissions has already listed currentDir; below M, it is listed here.
	 */
	public boolean ensurePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!this.checkPermissions()) {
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
	 * Lists currentDir as a side effect when all six permissions are held on M and later. Below M,
	 * it returns true without listing.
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
			// Only the first result, READ_PHONE_STATE, is tested before checkPermissions rechecks
			// all six.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				if (checkPermissions()) {
					listDirectory(currentDir);
				}
			} else {
				// A denial leaves the list empty while the activity stays open.
				Toast.makeText(this, "You do not have enough permissions to start BrainFriend.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
