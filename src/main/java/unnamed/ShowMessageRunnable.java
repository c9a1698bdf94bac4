/*
 * Creates a progress dialog on the activity returned by bfApp.getMobile, with the given title and
 * message, and shows it. The dialog cannot be cancelled by the user. It is then stored in bfApp,
 * where the progress, status and hide steps later find it.
 */
package unnamed;

import android.app.ProgressDialog;

import com.prilatia.brainfriend.mobile.android.bfApp;

/**
 * Shows the main screen's progress dialog with a title and message.
 */
public class ShowMessageRunnable implements Runnable {

	private final bfApp app;
	private final String title;
	private final String message;

	public ShowMessageRunnable(bfApp app, String title, String message) {
		this.app = app;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		ProgressDialog dialog = new ProgressDialog(bfApp.getMobile(app));
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		bfApp.setProgressDialog(app, dialog);
	}
}
