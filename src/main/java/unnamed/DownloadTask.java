/*
 * Background download of a content archive. onPreExecute shows the launcher's download dialog;
 * doInBackground copies the URL in args[0] to setup.zip under args[1] plus "tmp/" on a worker
 * thread; onProgressUpdate passes each percentage to the launcher; onPostExecute dismisses the
 * dialog and opens the main screen or reports failure. The static download and openMainScreen are
 * shared with DownloadRunnable, which downloads without a dialog. folder is written in
 * doInBackground and read in onPostExecute, an order that AsyncTask guarantees.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prilatia.brainfriend.mobile.android.AlertDialog;
import com.prilatia.brainfriend.mobile.android.BrainFriendMobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the content archive (url) into folder + "tmp/setup.zip" behind the launcher's download
 * dialog, then opens the main screen at that folder.
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

	/**
	 * The same id must be used to show and to dismiss the download dialog.
	 */
	private static final int DOWNLOAD_DIALOG = 0;

	private final AlertDialog activity;
	private String folder;

	public DownloadTask(AlertDialog activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.showDialog(DOWNLOAD_DIALOG);
	}

	@Override
	protected Boolean doInBackground(String... args) {
		// folder must end with a separator, because "tmp/setup.zip" is appended with no slash: for
		// "/x/" the file is /x/tmp/setup.zip.
		folder = args[1];
		try {
			download(args[0], new File(folder + "tmp/setup.zip"), this);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Returning false makes onPostExecute show the failure toast instead of the main
			// screen.
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... percent) {
		activity.setDownloadProgress(percent[0]);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		activity.dismissDialog(DOWNLOAD_DIALOG);
		openMainScreen(activity, done, folder);
	}

	/**
	 * Copies url into target, reporting the percentage done to task when it is given and the
	 * server names the length.
	 */
	public static void download(String url, File target, DownloadTask task) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// This is -1 when the server names no length, and progress is then never published.
			long length = connection.getContentLengthLong();
			// Creates the tmp folder and any missing parents before the file is opened; if a
			// folder cannot be made, FileOutputStream throws the IOException.
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				long total = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					// The percentage of bytes copied so far: 4096 of 8192 gives 50. total*100 is
					// computed as a long, so large files do not overflow before the division.
					if (task != null && length > 0)
						task.publishProgress((int) (total * 100 / length));
				}
			}
		} finally {
			// Runs even when reading or writing fails, after try-with-resources has closed both
			// streams.
			connection.disconnect();
		}
	}

	/**
	 * After a download: opens the main screen at folder and closes the launcher, or says that it
	 * failed and shows the package dialog again.
	 */
	public static void openMainScreen(AlertDialog activity, boolean done, String folder) {
		// The location extra tells the main screen where the content is; addInstallContentExtra
		// lets the launcher add its own extras before the start.
		if (done) {
			Intent intent = new Intent(activity, BrainFriendMobile.class);
			intent.putExtra("location", folder);
			activity.addInstallContentExtra(intent);
			activity.startActivity(intent);
			// Finishing after the start takes the launcher off the back stack.
			activity.finish();
		} else {
			Toast.makeText(activity, "Download failed. Please try again.", Toast.LENGTH_LONG).show();
			activity.showPreferredPackageDialog();
		}
	}
}
