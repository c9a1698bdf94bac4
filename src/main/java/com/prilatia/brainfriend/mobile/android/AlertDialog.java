/*
 * Drives the first-run storage setup. onCreate picks one of two dialogs depending on whether a
 * raw/setup resource is packaged. Either dialog skips itself when config.ini under the app storage
 * directory yields a saved location; it then launches BrainFriendMobile with that location and any
 * forwarded InstallContent extra. Button and radio handlers are separate listener classes built
 * with this activity, and the folder picker ExplorerMain returns its choice through
 * onActivityResult into selectedLocation and pathView. SD-card paths are found by parsing the
 * output of the mount command twice, first to collect candidates and then to filter them.
 * Downloads report into the ProgressDialog created for id 0, so that dialog must exist before
 * setDownloadProgress is called.
 */
package com.prilatia.brainfriend.mobile.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

import unnamed.AccessDeniedOkListener;
import unnamed.InstallOnSdCardListener;
import unnamed.InstallOnDeviceListener;
import unnamed.LocationCheckedListener;
import unnamed.InstallClickListener;
import unnamed.InstallCancelListener;
import unnamed.ConfirmInstallListener;
import unnamed.ConfirmCancelListener;
import unnamed.NetworkAlertOkListener;
import unnamed.DownloadRunnable;
import unnamed.DownloadTask;

public class AlertDialog extends Activity {

    public String storagePath = "";

	public String installPath;
 
    public TextView pathView; 

    public RadioGroup radioGroup;

    public RadioButton selectedBtn;

    public ProgressDialog pDialog;

    /**
     * Base download address; downloadFiles overwrites it with the URL it is given, so later
     * readers see the last URL passed.
     */
    public String downloadUrl =  "http://content-host.example/tmp/";

    /**
     * The activity itself, used as the Context for inflating layouts and building every dialog
     * here.
     */
    public Context context = this;

    /**
     * Written only by onActivityResult, from the folder picker's "location" extra.
     */
    public String selectedLocation;

    public int selectedLocationIndex;

    /**
     * Dialog id handled by onCreateDialog; the download ProgressDialog is created under it.
     */
    static private final int pDialogId = 0;

    /**
     * Request code for ExplorerMain; only results carrying this code together with RESULT_OK are
     * accepted.
     */
    static final private int CHOOSE_FOLDER = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// pathView is assigned in showLocationDialog, so this branch relies on that dialog having
    	// been built first.
    	if(requestCode == CHOOSE_FOLDER && resultCode == RESULT_OK){
    		selectedLocation =  data.getStringExtra("location");
    		pathView.setText(selectedLocation);
    	}
    }

    /**
     * Tries the SD-card path without the media_rw rewrite first and falls back to the rewritten
     * form. It creates the directory when a path was found and always returns the path with a
     * trailing slash. With no SD card both lookups give an empty string and the result is just
     * "/". Example: a card found at /storage/sdcard1 yields
     * /storage/sdcard1/Android/data/<package>/.
     */
    public String getInstallDirectory(){
        String installPath = getSdCardAppPath(false);
        if(installPath.length() == 0){
            installPath = getSdCardAppPath(true);
        }
        if(!installPath.isEmpty()){
              installPath = new File(installPath).getAbsolutePath();
              try {
                File installDir  = new File(installPath);
                if(!installDir.exists()){
                    installDir.mkdirs();    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        installPath = installPath+"/"; 
        return installPath;
    }

    /**
     * Turns each candidate mount point into <mount>/Android/data/<package> but keeps only one.
     * Every loop pass overwrites external, so the result comes from whichever path the HashSet
     * yields last, and an empty set gives an empty string.
     */
    public String getSdCardAppPath(boolean replace){
        HashSet<String> locations = findSdCardPaths(replace);
        String external = "";
        if(locations.toArray().length > 0){
            try {
                for (Object location : locations.toArray()) {
                    external = new File(location.toString()).getAbsolutePath();
                    external = external+"/Android/data/"+getPackageName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
        Log.v("BrainFriend", "sdcard location is ==> "+ external);
        return external;
    }

    /**
     * Runs the shell mount command and keeps tokens from read-write, vold-managed lines of a FAT,
     * NTFS, exFAT or ext3/ext4 type. A kept token starts with "/", contains "/sdcard" and does not
     * contain "vold". Example: the line "/dev/block/vold/x /storage/sdcard1 vfat rw" contributes
     * only /storage/sdcard1, because the device token contains vold. If the command fails the
     * output stays empty and filterSdCardPaths receives an empty set.
     */
    public static HashSet<String> findSdCardPaths(boolean replace){
        HashSet<String> externalLocations = new HashSet<String>();
        String mountPathsStr = "";
        try {
            int read;
            byte[] buffer = new byte[1024];
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // The process is waited for before its output is read; stderr is merged into the same
            // stream and everything is accumulated into one string.
            process.waitFor();
            InputStream is = process.getInputStream();
            while ((read = is.read(buffer)) != -1) {
                mountPathsStr = mountPathsStr + new String(buffer, 0, read);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sep = "\n";
        for (String line: mountPathsStr.split(sep)){
            // Lines mentioning asec in any case are dropped before the pattern test.
            if(line.toLowerCase(Locale.UK).contains("asec")) continue;
            // The (?i) flag makes the whole pattern case-insensitive; matches() needs the entire
            // line to fit, hence the leading and trailing .*.
            if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")){
                Log.v("location", line);
                String[] pars = line.split(" ");
                for(String d:pars){
                    if(d.startsWith("/") && d.contains("/sdcard") && !d.toLowerCase(Locale.UK).contains("vold")){
                        externalLocations.add(d);
                    }
                }
            }
        }
        return filterSdCardPaths(externalLocations, replace);
    }

    /**
     * Reads mount again and, for every candidate, scans lines that lack the primary external
     * storage path and vold and that contain both /storage/ and /sdcard. Tokens starting with /
     * and containing /sdcard but not the candidate are added. With replace set, the added value is
     * the candidate itself after /mnt/media_rw/ becomes /storage/. An empty candidate set always
     * yields an empty result.
     */
    public static HashSet<String> filterSdCardPaths(HashSet<String> mountposition, boolean replace){
        HashSet<String> externalLocations = new HashSet<String>();
        String mountPathsStr = "";
        Object[] ns = mountposition.toArray();
        try {
            int read;
            byte[] buffer = new byte[1024];
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream is = process.getInputStream();
            while ((read = is.read(buffer)) != -1) {
                mountPathsStr = mountPathsStr + new String(buffer, 0, read);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sep = "\n";
        String externalSrc = Environment.getExternalStorageDirectory().toString();
        for (String line: mountPathsStr.split(sep)){
            if(line.toLowerCase(Locale.UK).contains("asec")) continue;
            for(Object position:ns){ 
                String path = position.toString();
                // Example with replace, when the primary storage path is elsewhere: candidate
                // /mnt/media_rw/sdcard1 becomes /storage/sdcard1. The line "/mnt/media_rw/sdcard1
                // /storage/sdcard1 sdcardfs rw" then adds /storage/sdcard1 through its first
                // token, since the second token contains the path.
                if(replace){
                    path = path.replaceAll("/mnt/media_rw/", "/storage/");
                }
                if(!line.contains(externalSrc) && !line.toLowerCase(Locale.UK).contains("vold") && line.toLowerCase(Locale.UK).contains("/storage/") && line.toLowerCase(Locale.UK).contains("/sdcard")){
                    String[] pars = line.split(" ");
                    for(String d:pars){
                        if(d.startsWith("/") && d.contains("/sdcard") && !d.contains(path)){
                            // Without replace the token itself is kept: for candidate
                            // /mnt/media_rw/sdcard1 the same line adds /storage/sdcard1, because
                            // the first token contains the candidate and is skipped.
                            if(replace){
                                d = path;
                            }
                            externalLocations.add(d);
                        }
                    }
                }
            }
        }
        return externalLocations;
    }

    /**
     * The layout is set before chooseInstallStep, which may leave straight for BrainFriendMobile
     * when config.ini holds a location.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);
        chooseInstallStep();
	}

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case pDialogId:
            pDialog = new ProgressDialog(this);
            pDialog.setCancelable(false);
            pDialog.setMessage("File Downloading...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.show();
            return pDialog;
        default:
            return null;
        }
    }

	@Override
	public void onResume(){
		super.onResume();
	}

    /**
     * Without a packaged raw/setup resource the user picks device or SD-card storage; with one,
     * the installation path dialog is shown instead.
     */
    public final void chooseInstallStep(){
        if(!hasSetupResource()){
            showPreferredPackageDialog();
        }else{
            showLocationDialog();
        }
    }

    /**
     * True when either the mobile or Wi-Fi network reports CONNECTED. A network type the device
     * lacks comes back null and counts as not connected.
     */
    public Boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

	/**
	 * The dialog is built first but shown only when config.ini is missing or cannot be read.
	 * Otherwise the file's first line becomes the "location" extra for BrainFriendMobile, and an
	 * empty file passes a null location. The device and SD-card buttons each receive this activity
	 * and the inflated view.
	 */
	public void showPreferredPackageDialog() {
		LayoutInflater li = LayoutInflater.from(context);
    	View view = li.inflate(R.layout.custom_dialog, null);
    	android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle("SELECT PREFERRED PACKAGE");
    	alertDialogBuilder.setView(view);
    	alertDialogBuilder.setIcon(R.drawable.bficon);
    	alertDialogBuilder.setNegativeButton("Install in Device", 
    			new InstallOnDeviceListener(this, view)).setPositiveButton("Install in SD Card",
    			new InstallOnSdCardListener(this, view));  	
    	android.app.AlertDialog alert = alertDialogBuilder.create();
    	String file = getDeviceStoragePath() + "/files/config.ini";
		File f = new File(file);
		if (f.exists() == false) {
			alert.show();
		} else {
			// read storage from configuration file
			try {
				BufferedReader rd = new BufferedReader(new FileReader(file));
				Intent intent = new Intent(this, BrainFriendMobile.class);
				try {
					String location = rd.readLine();
					intent.putExtra("location", location);
					addInstallContentExtra(intent);
				} finally {
					// Closing in finally releases the file even if readLine or adding extras
					// throws; such an exception falls through to showing the dialog.
					rd.close();
				}
				startActivity(intent);
			} catch (Exception e) {
				alert.show();
			}
		}
    }
	
    /**
     * Derives the app's base storage directory from the files directory by appending / and
     * replacing /files/ with /, so <app dir>/files becomes <app dir>/. The result always ends in /
     * and so is never empty. Callers append files/config.ini to it to reach the configuration
     * file.
     */
    public String getDeviceStoragePath() {
    	File file = getAppFilesDir();
        String deviceStoragePath = (file.toString() + "/").replace("/files/","/");
        if(!deviceStoragePath.isEmpty()){
            try {
                File installationDir  = new File(deviceStoragePath);
                if(!installationDir.exists()){
                    installationDir.mkdirs();    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }        
        Log.v("BrainFriend", "device storage location is ==> "+ deviceStoragePath);
        return deviceStoragePath;
    }

    /**
     * Prefers the app-specific directory on external storage when that storage is mounted,
     * otherwise the internal files directory.
     */
    public File getAppFilesDir() {
        File deviceStorageLocation;
        Context context = getApplicationContext();
        
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            deviceStorageLocation = new File(context.getExternalFilesDir(null).toString());
        } else {
            deviceStorageLocation = new File(context.getFilesDir().toString());
        }
        return deviceStorageLocation;
    }

    /**
     * Keeps url in downloadUrl and starts a background thread running DownloadRunnable, which gets
     * path plus "tmp" alongside path; with path "/x/" the two are "/x/tmp" and "/x/".
     */
    public void downloadFiles(String url, String path){
        String tmpPath = path + "tmp";
        downloadUrl =  url;
        Thread downloadThread = new Thread(new DownloadRunnable(this, tmpPath, path));
        downloadThread.start();
    }
    
    /**
     * Shows the installation path dialog with the base storage path preset in pathView, unless
     * config.ini supplies a saved location. In that case BrainFriendMobile is started just as in
     * showPreferredPackageDialog. The dialog cannot be dismissed by back or outside taps, so
     * Cancel or Install must close it; radio changes go to LocationCheckedListener.
     */
    public void showLocationDialog() {
		LayoutInflater li = LayoutInflater.from(context);
    	View view = li.inflate(R.layout.location_dialog, null);  		
		// Stored in a field so onActivityResult can later show the folder chosen in ExplorerMain.
		pathView = view.findViewById(R.id.textpath);
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Select Installation Path");
		String path = getDeviceStoragePath();
		pathView.setText(path);
    	alertDialogBuilder.setView(view);
    	alertDialogBuilder.setCancelable(false);
    	alertDialogBuilder.setIcon(R.drawable.bficon);
    	radioGroup = view.findViewById(R.id.locationgroup);
    	radioGroup.setOnCheckedChangeListener(new LocationCheckedListener(this));
    	alertDialogBuilder.setNegativeButton("Cancel", new InstallCancelListener(this)).setPositiveButton("Install", new InstallClickListener(this));  	
    	android.app.AlertDialog alert = alertDialogBuilder.create();
		String file = getDeviceStoragePath() + "files/config.ini";
		Log.v("Storage: ", file);
		File f = new File(file);
		if (f.exists() == false) {
			alert.show();
		} else {
			// read storage from configuration file
			try {
				BufferedReader rd = new BufferedReader(new FileReader(file));
				Intent intent = new Intent(this, BrainFriendMobile.class);
				try {
					String location = rd.readLine();
					intent.putExtra("location", location);
					addInstallContentExtra(intent);
				} finally {
					rd.close();
				}
				startActivity(intent);
			} catch (Exception e) {
				alert.show();
			}
		}
    }

    /**
     * Asks the user to confirm the chosen location. Confirm hands the prepared intent to
     * ConfirmInstallListener and Cancel goes to ConfirmCancelListener; it is not cancellable, so
     * one button must be pressed.
     */
    public void showConfirmDialog(Intent intent, String location) {
    	android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle("Confirm selection..");
    	alertDialogBuilder.setMessage("Storage Location: \n\n"+ location + "\n");
    	alertDialogBuilder.setCancelable(false);
    	alertDialogBuilder.setIcon(R.drawable.bficon);
    	alertDialogBuilder.setPositiveButton("Confirm", new ConfirmInstallListener(this, intent)).setNegativeButton("Cancel", new ConfirmCancelListener(this)); 	
    	android.app.AlertDialog alert = alertDialogBuilder.create();
    	alert.show();
    }

	/**
	 * Non-cancellable notice that content must live under the Android folder; its only button goes
	 * to AccessDeniedOkListener.
	 */
	public void showAccessDeniedDialog() {
    	android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle("Access Denied!");
    	alertDialogBuilder.setMessage("Access Denied!"+"\n\n" +"BrainFriend content must be stored in the \"Android\" folder; " +"\n\n");
    	alertDialogBuilder.setCancelable(false);
    	alertDialogBuilder.setIcon(R.drawable.bficon);
    	alertDialogBuilder.setNeutralButton("OK", new AccessDeniedOkListener(this));
    	android.app.AlertDialog alert = alertDialogBuilder.create();
    	alert.show();
    }

    /**
     * Has the View-parameter signature a layout onClick attribute needs; the picked folder arrives
     * in onActivityResult under CHOOSE_FOLDER.
     */
    public void getfile(View view){
       Intent intent = new Intent(this, ExplorerMain.class);
       startActivityForResult(intent, CHOOSE_FOLDER);
    }

    /**
     * Copies the InstallContent string from the intent that started this activity onto the given
     * intent and returns that same intent. When the launch intent has no extras, getExtras gives
     * null and the resulting NullPointerException is swallowed, leaving the intent unchanged.
     */
    public final Intent addInstallContentExtra(Intent intent){
        try {
            Bundle b = this.getIntent().getExtras();
            if(b.containsKey("InstallContent")){
               intent.putExtra("InstallContent", b.getString("InstallContent"));             
            }
        } catch (NullPointerException e) {}
        return intent;
    }

    /**
     * Checks connectivity first. Offline, a Network Alert with one OK button
     * (NetworkAlertOkListener) is shown and nothing is downloaded. Online, DownloadTask runs with
     * the URL and path as its two arguments.
     */
    public final void startDownload(String url, String path){
        if (!isNetworkConnected()) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(AlertDialog.this).create();      
            alertDialog.setTitle("Network Alert");
            alertDialog.setMessage("No Internet access detected. Please check your network connection");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new NetworkAlertOkListener(this, alertDialog));
            alertDialog.show();
        } else {
            DownloadTask downloadTask = new DownloadTask(AlertDialog.this);
            downloadTask.execute(url, path);
        }
    }

    /**
     * Requires pDialog, which exists only after onCreateDialog has run for id 0.
     */
    public void setDownloadProgress(int percent){
        pDialog.setProgress(percent);
    }

    /**
     * Resolves <package>:raw/setup by name. getIdentifier returns 0 when no such resource exists,
     * so a positive id means a setup resource is packaged.
     */
    public boolean hasSetupResource(){
        String package_name = context.getPackageName();
        Resources resources = getResources();
        String setupRes = package_name + ":raw/setup";
        int setupResId = resources.getIdentifier(setupRes, null, null);
        return setupResId > 0;
    }
}
