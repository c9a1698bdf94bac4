/*
 * Click handler for the confirmation dialog's Cancel button: it does not close anything, but has
 * the launcher activity show the install-location dialog again so the choice can be changed.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "Cancel" of the confirmation: shows the location dialog again.
 */
public class ConfirmCancelListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;

	public ConfirmCancelListener(AlertDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showLocationDialog();
	}
}
