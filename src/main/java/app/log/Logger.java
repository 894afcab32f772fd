/*
 * Static entry points that check the enabled switch and hand lines to AppLogger. The many
 * overloads reduce to one path per level, and every method returns 0 when logging is off.
 */
package app.log;

/**
 * The SDK's one static logger: the short form v/d/i/w/e and the long form
 * verbose/debug/info/warn/error/fatal, both handed to {@link AppLogger}, so each line reaches its
 * dispatcher and, at or above its level, the xlog printer.
 */
public class Logger {
  public static final Object logLock = new Object();
  /**
   * Master switch checked by every level method; when it is false, nothing is printed and 0 is
   * returned.
   */
  public static volatile boolean enabled = true;
  public static volatile boolean active = true;
  /**
   * Only stored and read back here; debug() does not check it and prints whenever enabled is true.
   */
  public static volatile boolean debugEnabled = false;
  public static volatile boolean verboseEnabled = false;

  /** Receives the media engine's own log lines. */
  public interface MediaLogHandler {
    void log(int level, String tag, String msg);
  }

  public static void setEnabled(boolean enable) {
    enabled = enable;
  }

  /** Marks whether the video engine is running; the SDK's logging stays as it is. */
  public static void setActive(boolean isActive) {
    active = isActive;
  }

  public static void setDebugEnabled(boolean enable) {
    debugEnabled = enable;
  }

  public static boolean isDebugEnabled() {
    return debugEnabled;
  }

  public static int verbose(String tag, String msg) {
    return verbose(tag, msg, null);
  }

  /**
   * Verbose is handled here rather than in AppLogger. The xlog printer gets the line with its
   * stack trace when AppLogger.level is 2 (Android's VERBOSE) or lower. The dispatcher always gets
   * it, with the throwable passed separately.
   */
  public static int verbose(String tag, String msg, Throwable tr) {
    if (!enabled) {
      return 0;
    }
    if (AppLogger.level <= 2) {
      AppLogger.printer.verbose(tag, LogDispatcher.appendThrowable(msg, tr));
    }
    return AppLogger.logger.log(2, tag, msg, tr);
  }

  public static int debug(String tag, String msg) {
    return enabled ? AppLogger.debug(tag, msg) : 0;
  }

  /**
   * The stack trace is folded into the message before the enabled check, so the string is built
   * even when logging is off.
   */
  public static int debug(String tag, String msg, Throwable tr) {
    return debug(tag, LogDispatcher.appendThrowable(msg, tr));
  }

  public static int debugThrowable(String tag, String msg, Throwable tr) {
    return debug(tag, msg, tr);
  }

  public static int info(String tag, String msg) {
    return enabled ? AppLogger.info(tag, msg) : 0;
  }

  public static int info(String tag, String msg, Throwable tr) {
    return info(tag, LogDispatcher.appendThrowable(msg, tr));
  }

  /**
   * notice and log are aliases for info, and fatal is an alias for error.
   */
  public static int notice(String tag, String msg) {
    return info(tag, msg);
  }

  public static int log(String tag, String msg) {
    return info(tag, msg);
  }

  public static int log(String tag, String msg, Throwable tr) {
    return info(tag, msg, tr);
  }

  public static int warn(String tag, String msg) {
    return enabled ? AppLogger.warn(tag, msg) : 0;
  }

  /**
   * With a throwable, warn and error use AppLogger's own WithThrowable methods instead of folding
   * the trace into the message here.
   */
  public static int warn(String tag, String msg, Throwable tr) {
    return enabled ? AppLogger.warnWithThrowable(tag, msg, tr) : 0;
  }

  public static int error(String tag, String msg) {
    return enabled ? AppLogger.error(tag, msg) : 0;
  }

  public static int error(String tag, String msg, Throwable tr) {
    return enabled ? AppLogger.errorWithThrowable(tag, msg, tr) : 0;
  }

  public static int fatal(String tag, String msg) {
    return error(tag, msg);
  }

  /**
   * The one-letter forms only forward to the long forms above.
   */
  public static int v(String tag, String msg) {
    return verbose(tag, msg);
  }

  public static int v(String tag, String msg, Throwable tr) {
    return verbose(tag, msg, tr);
  }

  public static int d(String tag, String msg) {
    return debug(tag, msg);
  }

  public static int d(String tag, String msg, Throwable tr) {
    return debug(tag, msg, tr);
  }

  public static int i(String tag, String msg) {
    return info(tag, msg);
  }

  public static int i(String tag, String msg, Throwable tr) {
    return info(tag, msg, tr);
  }

  public static int w(String tag, String msg) {
    return warn(tag, msg);
  }

  public static int w(String tag, String msg, Throwable tr) {
    return warn(tag, msg, tr);
  }

  public static int e(String tag, String msg) {
    return error(tag, msg);
  }

  public static int e(String tag, String msg, Throwable tr) {
    return error(tag, msg, tr);
  }
}
