/*
 * Click handler for the install-location dialog's Cancel button: it finishes the launcher
 * activity, so nothing is installed and no main screen opens.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "Cancel" of the location dialog: closes the launcher.
 */
public class InstallCancelListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;

	public InstallCancelListener(AlertDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
