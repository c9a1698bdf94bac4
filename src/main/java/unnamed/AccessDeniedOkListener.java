/*
 * Click handler for the OK button of the "Access Denied!" dialog: it asks the launcher activity it
 * holds to show the install-location dialog again, so another path can be entered.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * "OK" of "Access Denied!": shows the location dialog again.
 */
public class AccessDeniedOkListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;

	public AccessDeniedOkListener(AlertDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showLocationDialog();
	}
}
