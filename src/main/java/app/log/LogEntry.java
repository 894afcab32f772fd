/*
 * Mutable log record, recycled through a shared synchronized pool created with capacity 64.
 */
package app.log;

public class LogEntry {
  public static ObjectPool<LogEntry> pool = new SynchronizedPool<>(64);

  public int level;
  public String tag;
  public String message;
}
