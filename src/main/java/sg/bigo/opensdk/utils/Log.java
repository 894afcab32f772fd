/*
 * Static logging facade: every level method reads the sink installed through setLog once, then
 * forwards the tag, message and optional throwable to it. While no sink is installed, it falls
 * back to the SDK's Logger. The sink is one shared field, so installing a sink redirects every
 * caller at once, and setting null restores the fallback.
 */
package sg.bigo.opensdk.utils;

import app.log.Logger;

/**
 * The SDK's log front: each line goes to the {@link ILog} set by {@link #setLog}, or, with none
 * set, to the SDK's own {@link Logger}.
 */
public class Log {
  public interface ILog {
    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);
  }

  /**
   * Volatile, so a sink set on one thread is seen by loggers on all other threads without locking.
   */
  public static volatile ILog sLog;

  public static void setLog(ILog log) {
    sLog = log;
  }

  /**
   * Returns null while no sink is installed.
   */
  public static ILog getLoger() {
    return sLog;
  }

  public static void v(String tag, String msg) {
    // Read into a local once, so a concurrent setLog(null) between the null check and the call
    // can't make the call land on null; every level method below follows this pattern.
    ILog log = sLog;
    if (log != null) log.v(tag, msg); else Logger.v(tag, msg);
  }

  public static void v(String tag, String msg, Throwable tr) {
    ILog log = sLog;
    if (log != null) log.v(tag, msg, tr); else Logger.v(tag, msg, tr);
  }

  public static void d(String tag, String msg) {
    ILog log = sLog;
    if (log != null) log.d(tag, msg); else Logger.d(tag, msg);
  }

  public static void d(String tag, String msg, Throwable tr) {
    ILog log = sLog;
    if (log != null) log.d(tag, msg, tr); else Logger.d(tag, msg, tr);
  }

  public static void i(String tag, String msg) {
    ILog log = sLog;
    if (log != null) log.i(tag, msg); else Logger.i(tag, msg);
  }

  public static void i(String tag, String msg, Throwable tr) {
    ILog log = sLog;
    if (log != null) log.i(tag, msg, tr); else Logger.i(tag, msg, tr);
  }

  public static void w(String tag, String msg) {
    ILog log = sLog;
    if (log != null) log.w(tag, msg); else Logger.w(tag, msg);
  }

  public static void w(String tag, String msg, Throwable tr) {
    ILog log = sLog;
    if (log != null) log.w(tag, msg, tr); else Logger.w(tag, msg, tr);
  }

  public static void e(String tag, String msg) {
    ILog log = sLog;
    if (log != null) log.e(tag, msg); else Logger.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    ILog log = sLog;
    if (log != null) log.e(tag, msg, tr); else Logger.e(tag, msg, tr);
  }
}
