/*
 * Cordova plugin that answers the dopost action by running a QueryRunnable on Cordova's thread
 * pool. It also unpacks zip archives into a directory while reporting each entry back to the web
 * page. Unpacking first counts the entries so every progress message can carry done and total,
 * then streams each entry to disk. Entries whose resolved path leaves the destination are skipped.
 * Progress goes out as kept OK plugin results whose text is a javascript: snippet, so one callback
 * receives every message of an unpack.
 */
package com.prilatia.brainfriend.mobile.android;

import android.content.Context;
import android.content.pm.PackageManager;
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
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.QueryRunnable;

public class BfAppPlugin extends CordovaPlugin{
   /**
    * execute sets this to the plugin object only while it is still null.
    */
   public BfAppPlugin instance;
   /**
    * Chunk size in bytes used when copying each entry to its file.
    */
   public int bufferSize = 40960;

    /**
     * Counts entries by opening the archive by path. Any failure is swallowed and the count
     * reached so far is returned, so an unreadable file gives 0.
     */
    public int countZipEntries(String file){
        ZipFile zfile = null;
        int count = 0;
        try {
            zfile = new ZipFile(file);
            Enumeration<ZipEntry>  e = (Enumeration<ZipEntry>) zfile.entries();
            while (e.hasMoreElements()) {
               e.nextElement();
               count++;
            }
            zfile.close();
        } catch (Exception e) {}
        return count;
    }

    /**
     * Counts entries by walking the stream to its end and then closes it, so the same stream
     * cannot be read again. A null stream gives 0 and errors return the partial count.
     */
    public int countStreamEntries(ZipInputStream  inputstream){
        ZipEntry e = null;
        int count = 0;

        if( inputstream == null){
            return 0;
        }
        try {
            while ((e = inputstream.getNextEntry()) != null) {
              count++;
              inputstream.closeEntry();
            }
            inputstream.close();
        } catch (Exception ex) {}
        return count;
    }

    /**
     * Returns false straight away when isStreaming is false; otherwise it returns true after the
     * last entry and false on any exception. With more than two bytes in streamBytes the archive
     * is read from those bytes and inputStream is ignored. Otherwise inputStream is read and the
     * total comes from opening inputzip as a ZipFile. A null streamBytes throws inside the try and
     * ends as false.
     */
    @SuppressWarnings({ "unused", "null" })
    public boolean unzipStream(InputStream inputStream, String destination, boolean isStreaming, boolean overwrite, byte[] streamBytes,  CallbackContext callbackContext, String unpack_id, String inputzip) {
        int read;

        if(isStreaming){
            ZipInputStream zipInputStream = null;

            try {

                int size = 0;

                if(streamBytes.length > 2){

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedOutputStream o = new BufferedOutputStream(baos);
                    o.write(streamBytes);
                    o.flush();
                    o.close();

                    byte[] buffer = baos.toByteArray();
                    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                    BufferedInputStream bs = new BufferedInputStream(bis);

                    zipInputStream = new ZipInputStream(bs);

                    size = countStreamEntries(zipInputStream);
                    // countStreamEntries consumed and closed the first stream, so a fresh one is
                    // built over the same bytes for extraction.
                    zipInputStream = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray())));

                }else{
                    size = countZipEntries(inputzip);
                    zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                }
                ZipEntry zipEntry = null;
                int done = 0;
                String status = "";

                while( ( zipEntry = zipInputStream.getNextEntry()) != null){
                    // done counts every entry reached, including ones later skipped, so with 10
                    // entries the third message reports done 3 and size 10. filesize may be -1
                    // when the stream does not know an entry's size.
                    done++;
                    status = "Unpacking...";
                    String filename = zipEntry.getName();

                    JSONObject unpackResult = new JSONObject();
                    JSONObject fileDetails = new JSONObject();

                    unpackResult.put("status", status);

                    fileDetails.put("name", filename);
                    fileDetails.put("done", done);
                    fileDetails.put("size", size);
                    fileDetails.put("mtime", zipEntry.getTime());
                    fileDetails.put("filesize", zipEntry.getSize());

                    unpackResult.put("filedetails", fileDetails);
                    unpackResult.put("statuscode", 0);

                    // The message is sent before any file work, so skipped entries and entries
                    // whose write fails are still reported.
                    sendUnpackProgress(unpackResult.toString(), unpack_id, callbackContext);

                    // An empty destination stops after the first progress message, and the method
                    // still returns true without writing anything.
                    if(destination.length() == 0){
                        break;
                    }

                    /*create destination full path*/
                    String fullpath = "";
                    // Joins destination and entry name with exactly one separator: /data/out and
                    // /data/out/ both give /data/out/a/b.txt for entry a/b.txt.
                    if(destination.substring(destination.length() - 1).equals(File.separator)){
                        fullpath = destination + filename;
                    }else{
                        fullpath = destination + File.separator + filename;
                    }
                    File itemdestination = new File(fullpath);
                    // Entries whose canonical path falls outside the destination, such as ../x,
                    // are skipped without being written.
                    if(!isInsideDirectory(new File(destination), itemdestination)){
                        zipInputStream.closeEntry();
                        continue;
                    }
                    String path = new File(itemdestination.getParent()).getAbsolutePath();
                    File parentDir = new File(path);

                    if(!parentDir.exists()){
                        path = new File(itemdestination.getParent()).getAbsolutePath();
                        File subdir = new File(path);
                        subdir.mkdirs();
                    }
                    // An existing file at the target is deleted before the entry is written again.
                    if(! zipEntry.isDirectory() && itemdestination.exists() ){
                        itemdestination.delete();
                    }
                    if(zipEntry.isDirectory()){
                        itemdestination.mkdirs();
                    }else{
                        byte[] buffer = new byte[this.bufferSize];
                        File destinationParent = itemdestination.getParentFile();
                        if(!destinationParent.exists()){
                            destinationParent.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(itemdestination);

                        try {
                            // Reads until the current entry ends (-1), not the whole archive; the
                            // finally closes the file even when a read or write throws.
                            while ((read = zipInputStream.read(buffer, 0, this.bufferSize)) != -1) {
                                fout.write(buffer, 0, read);
                            }
                        } finally {
                            fout.close();
                        }
                       zipInputStream.closeEntry();
                    }
                }
                zipInputStream.close();

            }catch(FileNotFoundException fnfe){
                fnfe.printStackTrace();
                return false;
            }catch(IOException ioe){
                ioe.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if(zipInputStream != null){
                        zipInputStream.close();
                    }
                } catch (IOException e) {}
            }
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths so .. segments and links are resolved first. The separator is
     * appended to the base before the prefix test so that /data/outx is not taken as inside
     * /data/out; the base itself also counts as inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Passes an empty byte array so unzipStream reads the file stream and counts entries by
     * reopening inputZip as a ZipFile. A missing file or any other exception returns false.
     */
    public boolean unzipFile(String inputZip, String destination, CallbackContext callbackContext, String unpack_id) {
       byte[] buffer = new byte[0];
       try {
        return unzipStream(new FileInputStream(new File(inputZip)), destination, true, false, buffer, callbackContext, unpack_id, inputZip);
       } catch (Exception e) {
            return false;
      }

    }

    /**
     * Asks the PackageManager of the Cordova activity; NameNotFoundException means the package is
     * not installed.
     */
    public boolean isPackageInstalled(String packagename) {
        Context context = cordova.getActivity();
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Handles only dopost with at least two arguments: args[0] is the SQL text and args[1] must be
     * a JSON object, wrapped in a one-element array for QueryRunnable together with the callback
     * context. Returning true means the action was accepted. Any other action, too few arguments
     * or a parsing exception returns false.
     */
    @SuppressWarnings("unused")
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	try {
            if(instance == null) {
                instance = this;
            }
            if (action.equals("dopost") && args.length() >= 2) {
                Log.v("BFQUERY REQUEST : ", args.toString());
                JSONArray param = new JSONArray();
                param.put(args.getJSONObject(1));
                String sql = args.getString(0);
                cordova.getThreadPool().execute(new QueryRunnable(this,sql, param,callbackContext)); 
                return true;            
            }      

    	}catch(Exception e){}
        return false;
    }

	/**
	 * Wraps the JSON response in a javascript: snippet that sets downloadPackageName to unpack_id.
	 * If the page defines a downloadPackage function, the snippet calls it with the response
	 * serialised again as a string, and errors inside are logged to the console. The response is
	 * inserted as a literal, so it must be valid JSON text. setKeepCallback keeps the callback
	 * open for the next entry's message.
	 */
	public void sendUnpackProgress(String response, String unpack_id, CallbackContext callbackContext){
        String script = "function(response){try{downloadPackageName='"+unpack_id+"';"+
        "if(typeof(downloadPackage)==='function'){downloadPackage(response);}"+
        "}catch(e){console.error(e.message);}}";
        script = "var $_bfApp_tmp_func="+script+"; var $_bfApp_tmp_func_arg="+response+";"+
        "$_bfApp_tmp_func(JSON.stringify($_bfApp_tmp_func_arg));";
        PluginResult result = new PluginResult(PluginResult.Status.OK, "javascript:"+script);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
}
