/*
 * Sends each message to two sinks: the LogDispatcher on every call, and the chunking printer
 * backed by XlogWriter only when the call's priority is at least the static level. Priorities use
 * android.util.Log numbers, 3 for debug up to 6 for error, so with the default level 6 only error
 * calls reach the printer. Each method returns the dispatcher's result, never the printer's.
 */
package app.log;

/**
 * log统一类，会用该类统一写入到xlog
 */
public class AppLogger {
  public static LogDispatcher logger = new LogDispatcher();

  public static LogPrinter printer = new LongLogSplitter(XlogWriter.getInstance());

  /**
   * Example: setting this to 4 lets info, warn and error through to the printer but not debug.
   */
  public static int level = 6;

  public static int info(String tag, String msg) {
    if (level <= 4) {
      printer.info(tag, msg);
    }
    return logger.log(4, tag, msg, null);
  }

  public static int debug(String tag, String msg) {
    if (level <= 3) {
      printer.debug(tag, msg);
    }
    return logger.log(3, tag, msg, null);
  }

  public static int warn(String tag, String msg) {
    if (level <= 5) {
      printer.warn(tag, msg);
    }
    return logger.log(5, tag, msg, null);
  }

  public static int warnWithThrowable(String tag, String msg, Throwable throwable) {
    if (level <= 5) {
      // The printer gets the throwable folded into the message text, while the dispatcher receives
      // it as a separate argument.
      printer.warn(tag, LogDispatcher.appendThrowable(msg, throwable));
    }
    return logger.log(5, tag, msg, throwable);
  }

  public static int error(String tag, String msg) {
    if (level <= 6) {
      printer.error(tag, msg);
    }
    return logger.log(6, tag, msg, null);
  }

  public static int errorWithThrowable(String tag, String msg, Throwable throwable) {
    if (level <= 6) {
      printer.error(tag, LogDispatcher.appendThrowable(msg, throwable));
    }
    return logger.log(6, tag, msg, throwable);
  }
}
