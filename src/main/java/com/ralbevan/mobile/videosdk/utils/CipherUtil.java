/*
 * Loads an image from disk and, when init has given a provider, passes its bytes through that
 * provider's decrypt call. The result is decoded into a Bitmap.
 */
package com.ralbevan.mobile.videosdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.log.Logger;

/** Reads effect resources through the provider set by {@link #init}. */
public final class CipherUtil {
    private static final String TAG = "CipherUtil";
    private static VideoCipherProvider sProvider;

    private CipherUtil() {
    }

    public static void init(VideoCipherProvider provider) {
        sProvider = provider;
    }

    /** The image at {@code path}, or null if it can't be read or decoded. */
    public static Bitmap getDecodeBitmap(String path) {
        // Read errors and runtime failures are logged and turned into null.
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            if (sProvider != null) {
                // A null from the provider yields a null bitmap instead of a decode attempt.
                bytes = sProvider.decrypt(bytes);
            }
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "can not read " + path, e);
            return null;
        }
    }
}
