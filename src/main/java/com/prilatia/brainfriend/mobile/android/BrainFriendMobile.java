/*
 * Cordova activity that hosts the web UI: it configures the WebView, exposes WebAppInterface to
 * page scripts as bfMobileApp, and chooses which bundled page to load. The install location comes
 * from the "location" extra and, with a trailing slash, is handed to bfApp together with a private
 * libs directory. The main page loads only when runtime permissions are granted and bfApp reports
 * nativeLoaded and supported; otherwise an error or permissions page is shown.
 * onRequestPermissionsResult repeats the bfApp setup once the user answers the request.
 */
package com.prilatia.brainfriend.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CordovaActivity;

public class BrainFriendMobile extends CordovaActivity {
    public bfApp app;
    /**
     * Set in onCreate to the most recently created activity; the permissions callback reads its
     * application context.
     */
    public static BrainFriendMobile instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Context context = getApplicationContext();
        WebView mWebView;
        String index = "mobile.html";
        String location = "file:///android_asset/www/error.html";
        String startPage = "file:///android_asset/www/"+index;
        // When the extras lack location, getString gives null and the path becomes the text
        // "null/".
        String installPath = getInstallLocation()+"/";

        // init() creates appView, so the WebView can only be fetched after this call.
        init();
        mWebView = (WebView) appView.getEngine().getView();

        WebSettings settings = mWebView.getSettings();
        String ua = settings.getUserAgentString();
        // Appends an app marker to the default user agent so pages can tell they run inside this
        // app.
        settings.setUserAgentString(ua +" BrainFriend Android App");
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        
        // bind java to html/javascript
        mWebView.addJavascriptInterface(new WebAppInterface(appView, BrainFriendMobile.this), "bfMobileApp");
        try {    
            // Reads Build.CPU_ABI through reflection only to log it. If anything here throws
            // outside the inner catch, a toast shows the error and startPage keeps the mobile.html
            // value.
            String archInfo = System.getProperty("os.arch")+" : CPU_ABI => "+Build.class.getField("CPU_ABI").get(null).toString();
            Log.d("os.arch", archInfo);
            try {
                // Without permissions this requests them and shows permissions.html; the real
                // start then happens in onRequestPermissionsResult.
                if(requestPermissionsIfNeeded()){
                    app = new bfApp(installPath, context.getDir("libs",  Context.MODE_PRIVATE).getAbsolutePath(), this);
                    if(app.nativeLoaded == true && app.supported == true){
                        location = startPage;
                    }
                }else{
                    location = "file:///android_asset/www/permissions.html";
                }
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
                Log.d("Initialization Error", e.toString());
            }
            startPage = location;
        } catch (Exception e) {
            Toast.makeText(instance.getApplicationContext(), "Error: :"+e.getMessage(), Toast.LENGTH_LONG).show();
            Log.d("addJavascriptInterface", "Error:"+e.toString()); 
        }
        loadUrl(startPage);
    }

    /**
     * Below Android M permissions are granted at install time, so this returns true; from M on,
     * all six permissions must be granted.
     */
    public final boolean hasAllPermissions(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
            (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            && (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
            && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            && (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
            && (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED));
    }
    /**
     * Returns true when nothing needs requesting. Otherwise it asks for the six permissions under
     * request code 1, which onRequestPermissionsResult matches, and returns false.
     */
    public boolean requestPermissionsIfNeeded(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(hasAllPermissions()){
                return true;
            }
            String[] permissions;
            permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(
                this,
                permissions,
                1
            );
            return  false;
        }else{
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    
    }

    /**
     * Requires the launching intent to carry extras.
     */
    public String getInstallLocation(){
        Bundle b = getIntent().getExtras();
        return b.getString("location");
    }

    /**
     * Only request code 1 is handled, and only the first grant result is checked before
     * hasAllPermissions confirms every permission. If the first was granted but others were
     * refused, the permissions page stays and no toast appears. A refused first permission shows a
     * toast instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Context context = instance.getApplicationContext();
        String installPath = getInstallLocation()+"/";
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if(hasAllPermissions()){
                        app = new bfApp(installPath, context.getDir("libs",  Context.MODE_PRIVATE).getAbsolutePath(), this);
                        String page = "file:///android_asset/www/error.html";
                        if(app.nativeLoaded == true && app.supported == true){
                            page = "file:///android_asset/www/mobile.html";
                        }
                        loadUrl(page);
                    }
                }else {
                    Toast.makeText(context, "You do not have enough permissions to start BrainFriend.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
