/*
 * Click handler for the SD chooser's Open button. It makes the item's path the current directory
 * through setCurrentDir and passes that call's result straight to showDirectory, which lists the
 * new folder.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.FileChooseSD;

import java.io.File;

/**
 * "Open": the item's folder becomes the current one and is listed.
 */
public class OpenDirectoryListener implements DialogInterface.OnClickListener {

	private final FileChooseSD sd;
	private final FileItem item;

	public OpenDirectoryListener(FileChooseSD sd, FileItem item) {
		this.sd = sd;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileChooseSD.showDirectory(sd, FileChooseSD.setCurrentDir(sd, new File(item.getPath())));
	}
}
