/*
 * Click handler for the folder chooser's Use Folder button: it passes the item's name, not its
 * full path, to FileChoose.selectPath, which returns the install path.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.FileChoose;

/**
 * "Use Folder": returns the item's folder as the install path.
 */
public class UseFolderListener implements DialogInterface.OnClickListener {

	private final FileChoose choose;
	private final FileItem item;

	public UseFolderListener(FileChoose choose, FileItem item) {
		this.choose = choose;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileChoose.selectPath(choose, item.getName());
	}
}
