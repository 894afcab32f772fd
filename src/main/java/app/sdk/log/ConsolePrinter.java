/*
 * LogPrinter that forwards each level to the matching android.util.Log call. It buffers nothing,
 * so flush has nothing to do.
 */
package app.sdk.log;

import android.util.Log;

import app.log.LogPrinter;

/**
 * Prints log lines to the console (logcat); added to the SDK's log dispatchers by enableDebug.
 */
public class ConsolePrinter implements LogPrinter {

    /**
     * Returns a new instance each time; the printer has no fields, so any two instances behave
     * alike.
     */
    public static ConsolePrinter create() {
        return new ConsolePrinter();
    }

    @Override
    public void flush() {
    }

    @Override
    public int verbose(String tag, String msg) {
        Log.v(tag, msg);
        // Always reports 1, whatever Log itself returned.
        return 1;
    }

    @Override
    public int debug(String tag, String msg) {
        Log.d(tag, msg);
        return 1;
    }

    @Override
    public int info(String tag, String msg) {
        Log.i(tag, msg);
        return 1;
    }

    @Override
    public int warn(String tag, String msg) {
        Log.w(tag, msg);
        return 1;
    }

    @Override
    public int error(String tag, String msg) {
        Log.e(tag, msg);
        return 1;
    }
}
