/*
 * Stand-in for the maker's native xlog appender (not available here): appends each line as plain
 * text to <dir>/<prefix>_yyyyMMdd.xlog, the files the log uploader picks by date.
 */
package sg.bigo.opensdk.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
  private static final String[] LEVELS = {"V", "D", "I", "W", "E", "F"};
  private static volatile String logDir;
  private static volatile String namePrefix;
  private static volatile int minLevel;

  public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
    Xlog.minLevel = level;
    Xlog.logDir = logDir;
    Xlog.namePrefix = namePrefix;
    new File(logDir).mkdirs();
  }

  public static void setConsoleLogOpen(boolean open) {
  }

  public static File currentFile() {
    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    return new File(logDir, namePrefix + "_" + day + ".xlog");
  }

  @Override
  public synchronized void write(int level, String tag, String msg) {
    if (logDir == null || level < minLevel) {
      return;
    }
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    try (Writer out = new FileWriter(currentFile(), true)) {
      out.write(time + " " + LEVELS[Math.min(level, 5)] + "/" + tag + ": " + msg + "\n");
    } catch (IOException e) {
      // a line that can't be written is dropped, as by the native appender
    }
  }

  @Override
  public void flush(boolean sync) {
  }
}
