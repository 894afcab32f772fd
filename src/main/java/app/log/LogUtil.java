/*
 * Logs each message through two dispatchers: fallbackLogger first, with any exception it throws
 * swallowed so the main path still runs, then logger, whose result is returned.
 */
package app.log;

public class LogUtil {
  public static LogDispatcher logger = new LogDispatcher();
  public static LogDispatcher fallbackLogger = new LogDispatcher();

  static {
    // Only logger gets the XlogWriter interceptor, once, when the class loads.
    logger.interceptors.add(XlogWriter.getInstance());
  }

  public static int info(String tag, String msg) {
    try {
      fallbackLogger.log(4, tag, msg, null);
    } catch (Exception e) {

    }

    return logger.log(4, tag, msg, null);
  }

  public static int warn(String tag, String msg) {
    try {
      fallbackLogger.log(5, tag, msg, null);
    } catch (Exception e) {

    }

    return logger.log(5, tag, msg, null);
  }

  public static int error(String tag, String msg) {
    try {
      fallbackLogger.log(6, tag, msg, null);
    } catch (Exception e) {

    }

    return logger.log(6, tag, msg, null);
  }

  public static int error(String tag, String msg, Throwable throwable) {
    try {
      fallbackLogger.log(6, tag, msg, throwable);
    } catch (Exception e) {

    }

    return logger.log(6, tag, msg, throwable);
  }
}
