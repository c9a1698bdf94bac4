/*
 * Click handler for the SD chooser's Use Directory button: it passes the item's name, not its full
 * path, to FileChooseSD.selectPath, which returns the install path.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.FileChooseSD;

/**
 * "Use Directory": returns the item's folder as the install path.
 */
public class UseDirectoryListener implements DialogInterface.OnClickListener {

	private final FileChooseSD sd;
	private final FileItem item;

	public UseDirectoryListener(FileChooseSD sd, FileItem item) {
		this.sd = sd;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileChooseSD.selectPath(sd, item.getName());
	}
}
