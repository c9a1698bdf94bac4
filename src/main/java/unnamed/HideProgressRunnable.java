/*
 * UI-thread step that dismisses the progress dialog bfApp holds for app, and does nothing if none
 * has been set.
 */
package unnamed;

import android.app.ProgressDialog;

import com.prilatia.brainfriend.mobile.android.bfApp;

/**
 * Dismisses the progress dialog.
 */
public class HideProgressRunnable implements Runnable {

	private final bfApp app;

	public HideProgressRunnable(bfApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		ProgressDialog dialog = bfApp.getProgressDialog(app);
		if (dialog != null)
			dialog.dismiss();
	}
}
