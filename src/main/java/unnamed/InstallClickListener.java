/*
 * Click handler for the location dialog's Install button. It reads the typed path and shows the
 * access-denied dialog for any path without "/Android/". Otherwise it builds the main-screen
 * intent with that location and asks for confirmation before anything starts.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilatia.brainfriend.mobile.android.AlertDialog;
import com.prilatia.brainfriend.mobile.android.BrainFriendMobile;

/**
 * "Install": content must go inside an Android folder; elsewhere access is denied, else the choice
 * is confirmed first.
 */
public class InstallClickListener implements DialogInterface.OnClickListener {

	private final AlertDialog activity;

	public InstallClickListener(AlertDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String location = activity.pathView.getText().toString();
		// This is a plain substring test: "/data/elsewhere/" is denied, while
		// "/storage/emulated/0/Android/data/x/" passes.
		if (!location.contains("/Android/")) {
			activity.showAccessDeniedDialog();
			return;
		}
		Intent intent = new Intent(activity, BrainFriendMobile.class);
		intent.putExtra("location", location);
		activity.addInstallContentExtra(intent);
		activity.showConfirmDialog(intent, location);
	}
}
