/*
 * Prepares BrainFriend's native engine. The constructor picks a CPU architecture and may start a
 * thread running ExtractSetupTask. It then loads the bf30 library and initialises it with a heap
 * size, device model, install location and a digested key. The extraction methods read a zip from
 * a file or a raw resource, keep only entries that shouldExtract accepts and that stay inside the
 * target folder, and write them in bufferSize chunks. Status, progress and hiding are posted with
 * runOnUiThread, so they may be called off the UI thread. statusText and extractedFiles hold the
 * state the static getters expose.
 */
package com.prilatia.brainfriend.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.LOG;

import unnamed.DigestUtil;
import unnamed.ExtractSetupTask;
import unnamed.HideProgressRunnable;
import unnamed.ProgressUpdateRunnable;
import unnamed.ShowMessageRunnable;
import unnamed.StatusUpdateRunnable;

public class bfApp extends Activity {
	/**
	 * 40 KiB, 40960 bytes, read per call when copying a zip entry.
	 */
	public int bufferSize = 40 * 1024;
	public ProgressDialog progressDialog = null;
	public BrainFriendMobile mobileActivity;
	public String statusText; // ui
	public int totalFiles = 0;
	/**
	 * Incremented once per file entry, before its data is copied.
	 */
	public int extractedFiles = 0;
	
	/**
	 * Cleared when no ABI matches or when the native library fails to load or initialise.
	 */
	public boolean supported;
	/**
	 * Starts true so the constructor tries the load; set false on any load or init failure.
	 */
	public boolean nativeLoaded;

	// ui
	public Runnable statusUpdater = new StatusUpdateRunnable(this);
	public Runnable hideProgressRunnable = new HideProgressRunnable(this);
	public Runnable progressUpdater = new ProgressUpdateRunnable(this);

	public Resources resources;

	public bfApp(String installPath, String appLibDir, BrainFriendMobile m) {

		// Stays empty on M and later without READ_PHONE_STATE; it is only logged.
		String android_id = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (m.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				android_id = Settings.Secure.getString(m.getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);

		} else
			android_id = Settings.Secure.getString(m.getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		LOG.d("deviceid", android_id);

		// extractResource resolves raw resource names through this.
		resources = m.getResources();
		mobileActivity = m;

		supported = true;
		nativeLoaded = true;

		String libLocation = installPath + "lldb";

		String libToLoad = m.getPackageName() + ":raw";
		// armeabi-v7 is tested first, then x86, then arm64. A device matching none leaves
		// supported false, which skips both setup and native loading.
		if (isArmV7())
			libToLoad += "/armeabiv7a";
		else if (isX86())
			libToLoad += "/x86";
		else if (isArm64())
			libToLoad += "/arm64v8a";
		else {
			supported = false;
		}

		if (supported) {

			
			String location = mobileActivity.getInstallLocation();
			Log.v("location : ", location);

			boolean setup = false, reset = false;
			// A missing config.ini in getStorageDir is one of the triggers for extraction below.
			String fileLocation = getStorageDir().toString() + "/config.ini";
			File fileConfig = new File(getStorageDir().toString() + "/config.ini");
			Log.v("SETUP: ", fileLocation);

			Bundle extras = mobileActivity.getIntent().getExtras();

			String setupFilePath = "";
			// InstallContent "reset" requests a reset; any other value is taken as a setup archive
			// path.
			if (extras.containsKey("InstallContent")) {
				String installContent = extras.getString("InstallContent");
				if (installContent.equals("reset"))
					reset = true;
				else {
					setupFilePath = installContent;
					setup = true;
				}
			}

			// With no path, location/tmp/setup.zip is used and setup is cleared. So InstallContent
			// "" does not force a setup.
			if (setupFilePath.isEmpty()) {
				setupFilePath = location + "/tmp/setup.zip";
				setup = false;
			}

			LOG.d("filestorage", "file location : " + fileLocation);

			// If that file is absent, the name becomes "<package>:raw/setup", the
			// package:type/entry form that getIdentifier accepts.
			if (! new File(setupFilePath).exists())
				setupFilePath = mobileActivity.getPackageName() + ":raw/setup";

			// Extraction runs on its own thread, so the native init below is not ordered after it.
			if (!fileConfig.exists() || setup || reset) {
				Thread setupThread = new Thread(new ExtractSetupTask(this, setupFilePath, location, reset, fileConfig));
				setupThread.start();
			}
			if (nativeLoaded) {
				try {
					System.loadLibrary("bf30");
					LOG.d("lib.dir", libLocation + "/libbf30.so");
					long heapSize = Runtime.getRuntime().maxMemory();

					// Below 1073741824 bytes (1 GiB), half the heap is passed; for example,
					// 536870912 gives 268435456. At or above that, 0 is passed. The halved value
					// is under 2^31, so the int cast cannot overflow.
					if (heapSize < 1073741824)
						heapSize = heapSize / 2;
					else
						heapSize = 0;

					LOG.d("app Directory", installPath);

					// ANDROID_ID with "BFAPP" appended is digested into the key passed to init.
					String app_key = Settings.Secure.getString(mobileActivity.getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID) + "BFAPP";
					app_key = DigestUtil.digest(app_key.getBytes());

					init((int) heapSize, getDeviceModel(), location, app_key);
					// Runs "testdb" with params "[]" right after init. Any exception here marks
					// the native side unusable.
					exec("testdb", "[]");
				} catch (UnsatisfiedLinkError e) {
					nativeLoaded = false;
					supported = false;
					e.printStackTrace();
				} catch (Exception e) {
					nativeLoaded = false;
					supported = false;
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Implemented in bf30. Calling either method before System.loadLibrary succeeds throws
	 * UnsatisfiedLinkError.
	 */
	public static native void init(int poolSize, String deviceId, String path, String secret_key);

	public static native String exec(String sql, String params);

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Reads Build.CPU_ABI by reflection. Any Throwable, including a missing field, yields false.
	 */
	public static boolean isArm64() {
		boolean retval = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
				Field field = android.os.Build.class.getField("CPU_ABI");
				if (field.get(null).toString().startsWith("arm64"))
					retval = true;
			}
		} catch (Throwable ignore) {
		}
		return retval;
	}

	public static boolean isArmV7() {
		boolean retval = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
				Field field = android.os.Build.class.getField("CPU_ABI");
				if (field.get(null).toString().startsWith("armeabi-v7"))
					retval = true;
			}
		} catch (Throwable ignore) {
		}
		return retval;
	}

	public static boolean isX86() {
		boolean retval = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
				Field field = android.os.Build.class.getField("CPU_ABI");
				// startsWith("x86") also matches "x86_64".
				if (field.get(null).toString().startsWith("x86"))
					retval = true;
			}
		} catch (Throwable ignore) {
		}
		return retval;
	}

	public static boolean deleteFilesAccess(bfApp bf, File file, boolean delRoot) {
		return bf.deleteRecursive(file, delRoot);
	}

	/**
	 * Deletes children depth first, always including the children themselves, and deletes the root
	 * only when delRoot is true. The result reports only the root: true when it is kept, otherwise
	 * whether its delete succeeded. A plain file has null listFiles and goes straight to delete.
	 */
	public final boolean deleteRecursive(File fileOrDirectory, boolean delRoot) {
		File[] files = fileOrDirectory.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteRecursive(f, true);
			}
		}
		if (!delRoot)
			return true;
		else
			return fileOrDirectory.delete();
	}

	public static boolean forwardExtractResource(bfApp bf, String resourceName, String location) {
		return bf.extractResource(resourceName, location);
	}

	/**
	 * Posts the hide runnable and always returns true.
	 */
	public boolean hideProgress() {
		mobileActivity.runOnUiThread(hideProgressRunnable);
		return true;
	}

	public boolean updateProgress() {
		mobileActivity.runOnUiThread(progressUpdater);
		return true;
	}

	/**
	 * Uses the app's external files directory when external storage is mounted, otherwise the
	 * internal files directory.
	 */
	public File getStorageDir() {
		Context c = mobileActivity.getApplicationContext();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return new File(c.getExternalFilesDir(null).toString());
		} else {
			return new File(c.getFilesDir().toString());
		}
	}

	// Only database, curriculum, quest and shelf content is taken from the archive
	public final boolean shouldExtract(String file) {
		// Examples: "shelf/books/a.pdf" is kept, "shelf/books/a.txt" is dropped, "quest/x" is
		// kept, and "questions.txt" is dropped because it lacks "quest/". Names ending in a
		// separator within these prefixes are kept.
		if (file.startsWith("bfriend.db3") || file.startsWith("curriculum") || file.startsWith("quest")
				|| file.startsWith("shelf")) {
			if (!file.endsWith(File.separator)) {
				if (file.contains("shelf/books/")) {
					return file.endsWith(".pdf");
				} else if (file.contains("quest/") || file.contains("curriculum/")) {
					return true;
				} else if (file.contains("shelf/videos/")) {
					return file.endsWith(".mp4") || file.endsWith(".mpv") || file.endsWith("videolist");
				} else {
					return file.contains("bfriend.db3");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Stores the text before posting, so the UI runnable sees the new value.
	 */
	public boolean setStatus(String status) {
		statusText = status;
		mobileActivity.runOnUiThread(statusUpdater);
		return true;
	}

	public void showProgress(String title, String message) {
		mobileActivity.runOnUiThread(new ShowMessageRunnable(this, title, message));
	}

	public final boolean extractResource(String resourceName, String location) {
		InputStream stream = null;
		// A name that exists as a file is read from disk. Otherwise it must be a full
		// "package:type/entry" name, since getIdentifier gets no default type or package. A result
		// of 0 means not found and returns false.
		File tmpResourceFile = new File(resourceName);

		if (tmpResourceFile.exists()) {
			try {
				stream = new FileInputStream(new File(resourceName));
				return extractStream(stream, location, true, false);
			} catch (Exception e) {
				return false;
			}
		} else {
			int resource = resources.getIdentifier(resourceName, null, null);
			if (resource > 0) {
				stream = resources.openRawResource(resource);
				return extractStream(stream, location, true, false);
			} else {
				return false;
			}
		}
	}

	public boolean extractStream(InputStream stream, String location, boolean actualFile, boolean overwrite) {
		// An empty initialBytes makes extractZip read from the given stream.
		return extractZip(stream, location, actualFile, overwrite, new byte[0]);
	}

	/**
	 * Returns true only when actualFile is true and every entry was read without error. When
	 * initialBytes has more than 2 bytes, the archive is read from those bytes and zipFile is left
	 * unread.
	 */
	public boolean extractZip(InputStream zipFile, String location, boolean actualFile, boolean overwrite,
			byte[] initialBytes) {
		ZipInputStream zipInputStream = null;
		try {
			if (actualFile) {
				showProgress("Unzip Archive", "...");

				if (initialBytes.length > 2) {
					ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
					BufferedOutputStream outputFile = new BufferedOutputStream(outputBytes);
					outputFile.write(initialBytes);
					outputFile.flush();
					outputFile.close();
					byte[] baseBytes = outputBytes.toByteArray();
					ByteArrayInputStream baseBytesStream = new ByteArrayInputStream(baseBytes);
					InputStream inputStream = new BufferedInputStream(baseBytesStream);
					zipInputStream = new ZipInputStream(inputStream);
				} else
					zipInputStream = new ZipInputStream(new BufferedInputStream(zipFile));
				ZipEntry zipEntry = null;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {

					String filename = zipEntry.getName();

					if (!shouldExtract(filename))
						continue;
					Log.d("Files\u00a0List", filename);

					File destinationFile = null;

					// An empty location stops at the first accepted entry, and the method still
					// returns true.
					if (location.length() == 0) {
						break;

					}

					// Avoids a doubled separator: "/x/" with "quest/a" gives /x/quest/a, and so
					// does "/x".
					if (location.substring(location.length() - 1).equals(File.separator)) {

						destinationFile = new File(location + filename);

					} else {
						destinationFile = new File(location + File.separator + filename);

					}

					// Entries whose canonical path leaves location, such as "quest/../../a", are
					// skipped.
					if (!isInsideDirectory(new File(location), destinationFile))
						continue;

					String parentPath = destinationFile.getParent();

					if (!new File(parentPath).exists())
						new File(destinationFile.getParent()).mkdirs();
					// An existing file is removed before rewriting; directories are kept.
					if (!zipEntry.isDirectory() && destinationFile.exists())
						destinationFile.delete();

					if (zipEntry.isDirectory()) {
						destinationFile.mkdirs();
					} else {
						
						extractedFiles++;
						updateProgress();

						updateProgress();
						byte[] liveBuffer = new byte[this.bufferSize];
						LOG.d("extracting", "extracting to ... " + destinationFile.getAbsolutePath());
						setStatus("extracting... " + destinationFile.getAbsolutePath().replaceAll(location, ""));
						File destinationFolder = destinationFile.getParentFile();

						if (!destinationFolder.exists()) {
							destinationFolder.mkdirs();
						}
						FileOutputStream fileOut = new FileOutputStream(destinationFile);
						int liveSize = 0;
						try {
							// read returns -1 at the end of the current entry, not of the archive,
							// so each file gets only its own bytes.
							while ((liveSize = zipInputStream.read(liveBuffer, 0, this.bufferSize)) != -1) {
								fileOut.write(liveBuffer, 0, liveSize);
							}
						} finally {
							fileOut.close();
						}
						zipInputStream.closeEntry();
					}
				}
				zipInputStream.close();
				hideProgress();
				return true;
			} else {
				hideProgress();
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipInputStream != null)
					zipInputStream.close();
			} catch (IOException e) {
			}
		}
		// After any exception, the stack trace is printed and finally closes the stream. Files
		// already written stay in place, progress is hidden, and false is returned.
		hideProgress();
		return false;
	}

	/**
	 * Returns true when target is base itself or lies under it. Appending a separator keeps
	 * /data/app2 from counting as inside /data/app.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Static getters and setter exposing this instance's activity, dialog and progress state to
	 * other classes.
	 */
	public static BrainFriendMobile getMobile(bfApp bf) {
		return bf.mobileActivity;
	}

	public static ProgressDialog setProgressDialog(bfApp bf, ProgressDialog d) {
		return bf.progressDialog = d;

	}

	public static ProgressDialog getProgressDialog(bfApp bf) {
		return bf.progressDialog;
	}

	public static int getExtractedFiles(bfApp bf) {
		return bf.extractedFiles;
	}

	public static int getTotalFiles(bfApp bf) {
		return bf.totalFiles;
	}

	public static String getStatusText(bfApp bf) {
		return bf.statusText;
	}
}
