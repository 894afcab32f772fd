/*
 * Stateless helper that reports the JVM's default time zone id, read fresh on every call.
 */
package app.net.utils;

import java.util.TimeZone;

/** Network-side facts about the device that the statistics header carries. */
public final class NetUtils {
    private NetUtils() {
    }

    /** The device's time zone id, e.g. "Asia/Singapore". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
