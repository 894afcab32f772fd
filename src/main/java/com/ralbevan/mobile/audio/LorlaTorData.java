/*
 * Returns named entries from a private preference file, decoded from Base64. init opens that file
 * once, and inst hands back either that store or one with no preferences.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Device configuration entries by name (e.g. "opensl_record_params"), kept in the app's
 * preferences as Base64 text. A missing entry reads as null, so the caller's default applies.
 */
public class LorlaTorData {
    private static final String PREFS = "lorlator_data";
    /**
     * volatile because inst reads it without holding the lock that init and release take.
     */
    private static volatile LorlaTorData instance;

    private final SharedPreferences prefs;

    private LorlaTorData(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new LorlaTorData(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
        }
    }

    /** The store opened by {@link #init}; before init (or after release) every entry is null. */
    public static LorlaTorData inst() {
        LorlaTorData data = instance;
        // The fallback is built anew on each call and never stored, so the next inst after a later
        // init returns the real store.
        return data == null ? new LorlaTorData(null) : data;
    }

    public static synchronized void release() {
        instance = null;
    }

    public byte[] get(String key) {
        String value = prefs == null ? null : prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        // Text that is not valid Base64 makes decode throw IllegalArgumentException.
        return Base64.decode(value, Base64.DEFAULT);
    }
}
