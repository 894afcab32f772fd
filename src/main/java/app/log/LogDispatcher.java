/*
 * Fans each log line out to two lists of printers, choosing the printer method by Android log
 * level. The per-printer results are ORed, so the caller learns whether anyone took the line.
 */
package app.log;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each log line to its interceptors, which see every line, and to its printers.
 */
public class LogDispatcher {
  /**
   * Copy-on-write lists let printers be added or removed while another thread logs; each loop
   * iterates over a snapshot.
   */
  public final List<LogPrinter> printers = new CopyOnWriteArrayList<>();
  public final List<LogPrinter> interceptors = new CopyOnWriteArrayList<>();

  /** Returns 1 when a printer or interceptor took the line, else 0. */
  public int log(int level, String tag, String msg, Throwable throwable) {
    String line = appendThrowable(msg, throwable);
    // The non-short-circuit | calls both lists, even when an interceptor already took the line.
    return printAll(interceptors, level, tag, line) | printAll(printers, level, tag, line);
  }

  /**
   * Skips the interceptors and reaches only the printers.
   */
  public int dispatch(int level, String tag, String msg, Throwable throwable) {
    return printAll(printers, level, tag, appendThrowable(msg, throwable));
  }

  private static int printAll(List<LogPrinter> to, int level, String tag, String line) {
    int taken = 0;
    for (LogPrinter printer : to) {
      taken |= print(printer, level, tag, line);
    }
    return taken;
  }

  private static int print(LogPrinter printer, int level, String tag, String msg) {
    // Any other level, including ASSERT, goes to error.
    switch (level) {
      case Log.VERBOSE:
        return printer.verbose(tag, msg);
      case Log.DEBUG:
        return printer.debug(tag, msg);
      case Log.INFO:
        return printer.info(tag, msg);
      case Log.WARN:
        return printer.warn(tag, msg);
      default:
        return printer.error(tag, msg);
    }
  }

  public static String appendThrowable(String msg, Throwable throwable) {
    if (throwable == null) {
      return msg;
    }
    return msg + '\n' + Log.getStackTraceString(throwable);
  }
}
