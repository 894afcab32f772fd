/*
 * Installs a versioned asset bundle into the app's private files directory and does this at most
 * once per process. The first line of the asset dirName/fileName is the bundle version. When it
 * differs from the first line of the installed copy, the old directory is deleted, the zip asset
 * dirName/extra is copied into the files directory, unzipped into filesDir/dirName and removed,
 * and the version file is written last. Directory names that succeed are kept in a static list so
 * that later calls return true at once. The method is synchronized on the class, so concurrent
 * callers run one at a time.
 */
package com.ralbevan.mobile.videosdk.effect.venus;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.log.Logger;

public class VersionControl {
    private static final String TAG = "VersionControl";
    /**
     * Directory names installed or verified in this process. A name is only appended after a full
     * success, so a failed call is retried on the next call.
     */
    public static ArrayList<String> mCopyedList = new ArrayList<String>();

    public synchronized static boolean copy(Context act , AssetManager assetManager,
                                                        String dirName ,  String fileName, String extra) {
        long begin = System.currentTimeMillis();
        Logger.info(TAG, "[copy] begin! Thread: " + Thread.currentThread().getName());
        if(mCopyedList.contains(dirName)){
            Logger.info(TAG, "[init] end ! copy before");
            return true;
        }

        InputStream assetStream = null;BufferedReader assetReader = null;
        String assetVersion = null;
        try {
            // Only the first line is read. An empty asset file yields null, and the call then
            // fails without touching the installed copy.
            assetStream = assetManager.open(dirName + File.separator+ fileName);
            assetReader = new BufferedReader(new InputStreamReader(assetStream));

            assetVersion = assetReader.readLine();
        } catch (IOException e) {
            Logger.warn(TAG, " [init] IOException " + e.getMessage(), e);
            e.printStackTrace();
            return false;
        }finally {
            if(assetStream != null){
                try {
                    assetStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(assetReader != null){
                try {
                    assetReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(assetVersion == null ){
            Logger.info(TAG, " [init] asset of venus is null");
            return false;
        }

        String basePath = act.getFilesDir().getPath();
        // The target is filesDir/dirName; for example, dirName venus installs into the venus
        // folder under the app's files directory.
        String dstPath = basePath + File.separator + dirName;
        File venusDir = new File(dstPath);

        boolean needCopy = false ;
        boolean needDel = false;
        boolean bFileExist;

        String existVersion = null;
        if(venusDir.exists()){

            // A plain file that occupies the directory's name is deleted, and a fresh copy is
            // forced.
            if(! venusDir.isDirectory()){
                // file is not directory
                venusDir.delete();
                needCopy = true;
            }else {

                BufferedReader existReader = null;
                try {
                     // A matching version keeps the installed copy as it is. A different or
                     // missing first line, or a version file that cannot be opened or read,
                     // deletes the whole directory so no stale files remain next to the new unzip.
                     existReader = new BufferedReader(
                            new FileReader(dstPath + File.separator+ fileName));
                    existVersion = existReader.readLine();
                    if(existVersion != null && existVersion.equals(assetVersion)){
                        needCopy = false;
                        needDel = false;
                    }else{
                        needCopy = true;
                        needDel = true;
                    }

                } catch (FileNotFoundException e) {
                    Logger.verbose(TAG, "[init] FileNotFoundException "+e.getMessage());
                    needCopy = true;
                    needDel =true;
                } catch (IOException e) {
                    Logger.verbose(TAG, "[init] IOException "+e.getMessage());
                    needCopy = true;
                    needDel = true;
                }finally{

                    if(existReader != null){
                        try {
                            existReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(needDel){
                    FileUtils.deleteDirectory(venusDir);
                }
            }
        }else{
            needCopy = true;
        }


        if(needCopy) {
            //noinspection ResultOfMethodCallIgnored
            new File(dstPath).mkdir();
            bFileExist = false;
            Logger.info(TAG, "[init] copy begin");

            try {// copy the zip from assets, then unzip it into dstPath
                // A zip left over from an earlier attempt is removed before copying from the
                // asset.
                File venusZip = new File(basePath + File.separator + extra);
                if (venusZip.exists()) {
                    venusZip.delete();
                }

                // The zip is placed at filesDir/extra, beside the target directory, and is deleted
                // after a successful unzip. If the copy or unzip fails, false is returned and the
                // version file is not written, so the next call sees a mismatch and starts over.
                bFileExist = FileUtils.copyFileFromAsset(assetManager, dirName+ File.separator + extra, basePath, extra);
                if(!bFileExist){
                    Logger.info(TAG,"[init] copy zip from asset fail");
                    return false;
                }

                if(!FileUtils.unZip(basePath+File.separator+extra, dstPath)){
                    Logger.info(TAG, "[init] unzip fail");
                    return false;
                }

                File tempZip = new File(basePath+ File.separator +extra);
                if(tempZip.exists()){
                    tempZip.delete();
                }
                Logger.info(TAG, "[init] copy end");

            } catch (Exception e) {
                Logger.warn(TAG, "[init] copy fail " + e.getMessage(), e);
                e.printStackTrace();
                return false;
            }

            // Writing the version last marks the install as complete. If this write fails, false
            // is returned and dirName is not recorded.
            BufferedWriter existWriter = null;
            try {
                existWriter = new BufferedWriter(
                        new FileWriter(dstPath + File.separator+ fileName));
                existWriter.write(assetVersion);
            } catch (Exception e) {
                Logger.warn(TAG, "[init] write version fail " + e.getMessage(), e);
                e.printStackTrace();
                return false;
            }finally {
                if(existWriter != null){
                    try {
                        existWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached both when the copy was skipped because the versions matched and after a
        // successful copy.
        mCopyedList.add(dirName);
        Logger.info(TAG, "[copy] copy done!  cost = " + (System.currentTimeMillis() - begin));
        return true;
    }
}
