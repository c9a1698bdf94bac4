/*
 * UI-thread step that copies bfApp's total and extracted file counts into the progress dialog, so
 * 30 of 120 shows a quarter.
 */
package unnamed;

import android.app.ProgressDialog;

import com.prilatia.brainfriend.mobile.android.bfApp;

/**
 * Sets the progress dialog to the extracted file count out of the total.
 */
public class ProgressUpdateRunnable implements Runnable {

	private final bfApp app;

	public ProgressUpdateRunnable(bfApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		ProgressDialog dialog = bfApp.getProgressDialog(app);
		if (dialog != null) {
			// The max is set first so that the new progress is not clamped to an older, smaller
			// max.
			dialog.setMax(bfApp.getTotalFiles(app));
			dialog.setProgress(bfApp.getExtractedFiles(app));
		}
	}
}
