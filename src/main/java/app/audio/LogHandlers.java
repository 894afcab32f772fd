/*
 * Routes the media engines' log lines into the SDK logger by their Android level.
 */
package app.audio;

import android.util.Log;

import app.log.Logger;

/** The handler through which the media engines write their log lines into the SDK log. */
public final class LogHandlers {
    /**
     * A single stateless lambda, so every engine gets the same shared instance.
     */
    private static final Logger.MediaLogHandler HANDLER = (level, tag, msg) -> {
        switch (level) {
            case Log.VERBOSE:
                Logger.verbose(tag, msg);
                break;
            case Log.DEBUG:
                Logger.debug(tag, msg);
                break;
            case Log.INFO:
                Logger.info(tag, msg);
                break;
            case Log.WARN:
                Logger.warn(tag, msg);
                break;
            // Log.ERROR, Log.ASSERT and any unknown level all end up here as errors.
            default:
                Logger.error(tag, msg);
                break;
        }
    };

    private LogHandlers() {
    }

    public static Logger.MediaLogHandler getLogHandler() {
        return HANDLER;
    }
}
