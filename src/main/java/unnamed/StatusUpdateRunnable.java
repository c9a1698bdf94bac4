/*
 * UI-thread step that puts bfApp's current status text into the stored progress dialog as its
 * message. It does nothing before such a dialog exists.
 */
package unnamed;

import android.app.ProgressDialog;

import com.prilatia.brainfriend.mobile.android.bfApp;

/**
 * Puts the status text into the progress dialog.
 */
public class StatusUpdateRunnable implements Runnable {

	private final bfApp app;

	public StatusUpdateRunnable(bfApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		ProgressDialog dialog = bfApp.getProgressDialog(app);
		if (dialog != null)
			dialog.setMessage(bfApp.getStatusText(app));
	}
}
