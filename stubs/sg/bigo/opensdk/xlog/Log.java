/*
 * Stand-in for the maker's native xlog front (not available here): each line goes to the
 * LogImp set by setLogImp, or nowhere while none is set.
 */
package sg.bigo.opensdk.xlog;

public class Log {
  public interface LogImp {
    void write(int level, String tag, String msg);

    void flush(boolean sync);
  }

  public static final int LEVEL_VERBOSE = 0;
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_WARNING = 3;
  public static final int LEVEL_ERROR = 4;
  public static final int LEVEL_FATAL = 5;

  private static volatile LogImp logImp;

  public static void setLogImp(LogImp imp) {
    logImp = imp;
  }

  public static LogImp getImpl() {
    return logImp;
  }

  private static void write(int level, String tag, String msg) {
    LogImp imp = logImp;
    if (imp != null) {
      imp.write(level, tag, msg);
    }
  }

  public static void v(String tag, String msg) {
    write(LEVEL_VERBOSE, tag, msg);
  }

  public static void d(String tag, String msg) {
    write(LEVEL_DEBUG, tag, msg);
  }

  public static void i(String tag, String msg) {
    write(LEVEL_INFO, tag, msg);
  }

  public static void w(String tag, String msg) {
    write(LEVEL_WARNING, tag, msg);
  }

  public static void e(String tag, String msg) {
    write(LEVEL_ERROR, tag, msg);
  }

  public static void f(String tag, String msg) {
    write(LEVEL_FATAL, tag, msg);
  }

  public static void appenderFlush(boolean sync) {
    LogImp imp = logImp;
    if (imp != null) {
      imp.flush(sync);
    }
  }
}
