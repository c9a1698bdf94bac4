/*
 * Click handler for the package dialog's device choice: it downloads setup.zip under the
 * launcher's downloadUrl into the device storage path, so a downloadUrl of ".../tmp/" fetches
 * ".../tmp/setup.zip".
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "Install in Device": downloads the content into the device folder.
 */
public class InstallOnDeviceListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;

	public InstallOnDeviceListener(AlertDialog activity, View view) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startDownload(activity.downloadUrl + "setup.zip", activity.getDeviceStoragePath());
	}
}
