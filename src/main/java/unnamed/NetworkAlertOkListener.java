/*
 * Click handler for the "Network Alert" OK button. It dismisses the alert it was given, then shows
 * the package dialog again so the download can be tried again once the device is online.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "OK" of the "Network Alert": closes it and shows the package dialog again.
 */
public class NetworkAlertOkListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;
	private final android.app.AlertDialog alertDialog;

	public NetworkAlertOkListener(AlertDialog activity, android.app.AlertDialog alertDialog) {
		this.activity = activity;
		this.alertDialog = alertDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		alertDialog.dismiss();
		activity.showPreferredPackageDialog();
	}
}
