/*
 * Click handler for the package dialog's SD-card choice: it downloads setup.zip under the
 * launcher's downloadUrl into getInstallDirectory, so a downloadUrl of ".../tmp/" fetches
 * ".../tmp/setup.zip".
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "Install in SD Card": downloads the content into the SD-card folder.
 */
public class InstallOnSdCardListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;

	public InstallOnSdCardListener(AlertDialog activity, View view) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startDownload(activity.downloadUrl + "setup.zip", activity.getInstallDirectory());
	}
}
