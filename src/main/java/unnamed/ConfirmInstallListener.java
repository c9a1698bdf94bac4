/*
 * Click handler for the confirmation dialog's Confirm button: it starts the intent prepared by the
 * caller, which already carries the chosen location, then finishes the launcher activity so Back
 * does not return to it.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "Confirm": opens the main screen at the chosen location and closes the launcher.
 */
public class ConfirmInstallListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;
	private final Intent intent;

	public ConfirmInstallListener(AlertDialog activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(intent);
		activity.finish();
	}
}
