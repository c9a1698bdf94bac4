/*
 * Worker-thread body that downloads the launcher's downloadUrl into setup.zip under tmpPath,
 * without progress reporting, then moves to the UI thread to open the main screen at path or
 * report the failure.
 */
package unnamed;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

import java.io.File;
import java.io.IOException;

/**
 * Thread body of AlertDialog.downloadFiles: downloads activity.downloadUrl into tmpPath/setup.zip,
 * then opens the main screen at path on the UI thread.
 */
public class DownloadRunnable implements Runnable {

	private final AlertDialog activity;
	private final String tmpPath;
	private final String path;

	public DownloadRunnable(AlertDialog activity, String tmpPath, String path) {
		this.activity = activity;
		this.tmpPath = tmpPath;
		this.path = path;
	}

	@Override
	public void run() {
		boolean done;
		try {
			DownloadTask.download(activity.downloadUrl, new File(tmpPath, "setup.zip"), null);
			done = true;
		} catch (IOException e) {
			e.printStackTrace();
			done = false;
		}
		// The lambda can only capture an effectively final value, hence this copy of done.
		final boolean downloaded = done;
		activity.runOnUiThread(() -> DownloadTask.openMainScreen(activity, downloaded, path));
	}
}
