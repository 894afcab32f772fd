/*
 * Checks log routing with Recorder printers that store each line as "level/tag:msg". Every line
 * reaches AppLogger.logger's printer list, while AppLogger.printer gets only lines at or above
 * AppLogger.level. LogUtil keeps the throwable's text with the line. The static printer, level and
 * printer lists are saved before each test and restored after it.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingPathTest {
  static class Recorder implements LogPrinter {
    final List<String> lines = new ArrayList<>();

    public void flush() {}

    public int verbose(String tag, String msg) { lines.add("V/" + tag + ":" + msg); return 1; }

    public int debug(String tag, String msg) { lines.add("D/" + tag + ":" + msg); return 1; }

    public int info(String tag, String msg) { lines.add("I/" + tag + ":" + msg); return 1; }

    public int warn(String tag, String msg) { lines.add("W/" + tag + ":" + msg); return 1; }

    public int error(String tag, String msg) { lines.add("E/" + tag + ":" + msg); return 1; }
  }

  /**
   * Field initializers run for each test instance, so the values in place before every test are
   * captured.
   */
  private final LogPrinter savedPrinter = AppLogger.printer;
  private final int savedLevel = AppLogger.level;

  @After
  public void restore() {
    AppLogger.printer = savedPrinter;
    AppLogger.level = savedLevel;
    AppLogger.logger.printers.clear();
    LogUtil.logger.printers.clear();
  }

  @Test
  public void linesReachThePrintersOnlyFromTheirLevelUp() {
    Recorder dispatched = new Recorder();
    Recorder leveled = new Recorder();
    AppLogger.logger.printers.add(dispatched);
    AppLogger.printer = leveled;
    // Level 5 sits at the warn line here: info is below it, warn is at it and error is above it.
    AppLogger.level = 5;
    // an engine built by an earlier test may have switched Logger off
    Logger.setEnabled(true);

    Logger.info("Tag", "below");
    Logger.w("Tag", "at");
    AppLogger.error("Tag", "above");

    assertEquals(List.of("I/Tag:below", "W/Tag:at", "E/Tag:above"), dispatched.lines);
    assertEquals(List.of("W/Tag:at", "E/Tag:above"), leveled.lines);
  }

  @Test
  public void logUtilDispatchesWithTheThrowable() {
    Recorder dispatched = new Recorder();
    LogUtil.logger.printers.add(dispatched);

    LogUtil.error("Tag", "failed", new IllegalStateException("boom"));

    assertEquals(1, dispatched.lines.size());
    String line = dispatched.lines.get(0);
    // The message is followed by a newline, then the throwable's class and text.
    assertEquals(true, line.startsWith("E/Tag:failed\njava.lang.IllegalStateException: boom"));
  }
}
