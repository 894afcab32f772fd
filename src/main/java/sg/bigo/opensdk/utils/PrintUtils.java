/*
 * Static helpers turning long id arrays, with or without a leading status code, into text for log
 * lines.
 */
package sg.bigo.opensdk.utils;

import java.util.Arrays;

/** Formats status codes and id lists for log lines. */
public final class PrintUtils {
    private PrintUtils() {
    }

    /** "[1, 2, 3]", or "null". */
    public static String toString(long... values) {
        return Arrays.toString(values);
    }

    /** "status [1, 2, 3]". */
    public static String toString(int status, long... values) {
        // E.g. status 200 with ids 5 and 6 gives "200 [5, 6]"; a null array gives "200 null".
        return status + " " + Arrays.toString(values);
    }
}
