/*
 * Click handler for the folder chooser's Open button. It makes the item's path the current
 * directory through setCurrentDir and passes that call's result straight to showDirectory, which
 * lists the new folder.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.FileChoose;

import java.io.File;

/**
 * "Open": the item's folder becomes the current one and is listed.
 */
public class OpenFolderListener implements DialogInterface.OnClickListener {

	private final FileChoose choose;
	private final FileItem item;

	public OpenFolderListener(FileChoose choose, FileItem item) {
		this.choose = choose;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileChoose.showDirectory(choose, FileChoose.setCurrentDir(choose, new File(item.getPath())));
	}
}
