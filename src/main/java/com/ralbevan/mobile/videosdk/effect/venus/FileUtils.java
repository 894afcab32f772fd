/*
 * Handles effect resources on disk: copying an asset out to a file, unpacking a zip into a folder,
 * and deleting a folder tree. Each public method reports failure as a boolean and logs the
 * IOException instead of throwing it. copyFileFromAsset and unZip share the same private copy
 * loop.
 */
package com.ralbevan.mobile.videosdk.effect.venus;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.log.Logger;

/** File helpers for the effect resources: asset copy, unzip, recursive delete. */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /** Copies asset {@code assetPath} to {@code dstDir}/{@code dstName}; false if it can't. */
    public static boolean copyFileFromAsset(AssetManager assets, String assetPath, String dstDir, String dstName) {
        // try-with-resources closes both streams even when the copy fails; any existing file with
        // the same name is overwritten.
        try (InputStream in = assets.open(assetPath);
             OutputStream out = new FileOutputStream(new File(dstDir, dstName))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "copy of asset " + assetPath + " failed", e);
            return false;
        }
    }

    /** Unpacks {@code zipPath} into {@code dstDir}; false if it can't be read or written. */
    public static boolean unZip(String zipPath, String dstDir) {
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dstDir, entry.getName());
                // Each entry's canonical path must stay under dstDir's; a name such as "../x"
                // resolves outside it and makes the whole unzip return false, while entries
                // already written stay on disk.
                String base = new File(dstDir).getCanonicalPath();
                String path = target.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here for files whose directory entry comes later in
                // the archive or is missing.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // copy reads only the current entry, since ZipInputStream reports end of
                    // stream at each entry's end; the inner try closes only the output, so the zip
                    // stream stays open for the next entry.
                    copy(zip, out);
                }
            }
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "unzip of " + zipPath + " failed", e);
            return false;
        }
    }

    /** Deletes {@code dir} with everything in it; true when nothing of it is left. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // A child that fails to delete makes dir.delete() fail, yet the result is still true if
        // dir no longer exists by then.
        return dir.delete() || !dir.exists();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Reads into the 8192-byte buffer until read returns -1 at end of stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
