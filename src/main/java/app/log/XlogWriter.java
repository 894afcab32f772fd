/*
 * Writes log messages to the native xlog library through one background thread. getInstance lazily
 * creates the singleton, opens the xlog appender under the app's internal and external files
 * directories and starts the thread. Each level method checks that logging is enabled and the
 * native library responds, then queues a pooled LogEntry carrying an xlog level from 0 for verbose
 * to 4 for error. The thread takes entries in order, forwards them to the xlog Log calls and
 * returns them to the pool.
 */
package app.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import app.audio2.AudioCommandDispatcher;
import app.context.AppContextHolder;
import app.context.ProcessUtils;
import sg.bigo.opensdk.xlog.Log;
import sg.bigo.opensdk.xlog.Xlog;

public class XlogWriter implements LogPrinter, Runnable {
  public static volatile XlogWriter instance;
  public static volatile boolean enabled = true;
  public static volatile String internalLogDir;
  public static volatile String externalLogDir;

  /**
   * Holds an android.util.Log priority from 2 to 6 once openAppender accepts one.
   */
  public int level = 2;
  public LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
  public Thread thread;
  public static volatile boolean initAttempted = false;
  public static volatile boolean nativeLoaded = false;
  public static final Object initLock = new Object();

  // Maps log priorities to xlog levels
  public static final SparseIntArray levelMap = new SparseIntArray();

  static {
    // Example: priority 4, info, maps to xlog level 2, the same level the info method queues.
    levelMap.put(2, 0);
    levelMap.put(3, 1);
    levelMap.put(4, 2);
    levelMap.put(5, 3);
    levelMap.put(6, 4);
  }

  /**
   * Double-checked locking on the volatile instance; the field is set only after start has
   * returned, so no caller sees a writer without its thread.
   */
  public static XlogWriter getInstance() {
    if (instance == null) {
      synchronized (XlogWriter.class) {
        if (instance == null) {
          XlogWriter writer = new XlogWriter();
          writer.start();
          instance = writer;
        }
      }
    }
    return instance;
  }

  public final void start() {
    // The appender is always opened with priority 4.
    int logLevel = 4;
    // Below API 21 an UnsatisfiedLinkError from openAppender is not caught and leaves getInstance.
    if (Build.VERSION.SDK_INT < 21) {
      openAppender(AppContextHolder.context, logLevel);
    } else {
      try {
        openAppender(AppContextHolder.context, logLevel);
      } catch (UnsatisfiedLinkError e) {
        //try again
        try {

          // The retry loads both libraries through the dispatcher instance and opens the appender
          // again; a second failure is only printed.
          AudioCommandDispatcher.getInstance().loadLibrary(AppContextHolder.context, "c++_shared");
          AudioCommandDispatcher.getInstance().loadLibrary(AppContextHolder.context, "bigoxlog");
          openAppender(AppContextHolder.context, logLevel);
        } catch (Throwable e1) {
          android.util.Log.e("LogConfig", android.util.Log.getStackTraceString(e1));
        }
      }
    }

    // The queue thread starts whether or not the appender opened.
    thread = new Thread(this, "XLOG_QUEUE");
    thread.start();
  }

  public final void openAppender(Context context, int level) {
    // Without a context no library is loaded and nothing is opened.
    if (context == null) {
      return;
    }

    AudioCommandDispatcher.loadLibrary("c++_shared");
    AudioCommandDispatcher.loadLibrary("bigoxlog");

    enabled = true;

    String processName = ProcessUtils.getProcessName();

    // The package name comes from AppContextHolder.context, not the argument.
    String applicationPackageName = AppContextHolder.context.getPackageName();
    if (TextUtils.isEmpty(applicationPackageName)) {
      applicationPackageName = "";
    }

    externalLogDir = context.getExternalFilesDir(null) + File.separator + "xlog";
    internalLogDir = context.getFilesDir() + File.separator + "xlog";
    String logPrefix = applicationPackageName;
    // Example: a process named "pkg:remote" adds "_remote" to the prefix, so each process writes
    // files under its own name.
    if (processName.indexOf(":") != -1) {
      logPrefix += "_" + processName.substring(processName.indexOf(":") + 1);
    }
    // The appender opens only for a priority from 2 to 6 and when the native library answers;
    // otherwise the refusal goes through this writer's own error method, which drops it if the
    // library is not loaded.
    if (level >= 2 && level <= 6 && enabled && ensureNativeLoaded()) {
      android.util.Log.i("lorlator", "set log level->" + level);
      this.level = level;
      Xlog.appenderOpen(levelMap.get(this.level), 0, internalLogDir, externalLogDir, logPrefix, 0);
    } else {
      error("lorlator", "invalid log level->" + level);
    }
    if (enabled && ensureNativeLoaded()) {
      Xlog.setConsoleLogOpen(false);
    }
    // Xlog is installed behind Log whether or not the appender opened.
    Log.setLogImp(new Xlog());
  }

  /**
   * Probes the native library once by making one xlog Log call per level; if any call throws, it
   * loads stlport_shared and bigoxlog and probes again. initAttempted is set in finally, so even a
   * failed probe is never repeated, and later calls return the cached nativeLoaded.
   */
  public static boolean ensureNativeLoaded() {
    if (!initAttempted) {
      synchronized (initLock) {
        if (!initAttempted) {
          try {
            Log.i("t", "t");
            Log.v("t", "t");
            Log.w("t", "t");
            Log.e("t", "t");
            Log.d("t", "t");
            Log.f("t", "t");
            nativeLoaded = true;
          } catch (Throwable e) {
            boolean ok = false;
            try {
              AudioCommandDispatcher.loadLibrary("stlport_shared");
              AudioCommandDispatcher.loadLibrary("bigoxlog");
              Log.i("t", "t");
              Log.v("t", "t");
              Log.w("t", "t");
              Log.e("t", "t");
              Log.d("t", "t");
              Log.f("t", "t");
              ok = true;
            } catch (Throwable e1) {

            }
            if (ok) {
              nativeLoaded = true;
            }
          } finally {
            initAttempted = true;
          }

        }
      }
    }
    return nativeLoaded;
  }

  @Override
  public void flush() {
    if (enabled && ensureNativeLoaded()) {
      Log.appenderFlush(true);
    }
  }

  @Override
  public int verbose(String tag, String msg) {
    if (!enabled || !ensureNativeLoaded()) {
      return 0;
    }

    // These numbers are xlog levels, matching the cases in run.
    enqueue(0, tag, msg);
    return 1;
  }

  @Override
  public int debug(String tag, String msg) {
    if (!enabled || !ensureNativeLoaded()) {
      return 0;
    }

    enqueue(1, tag, msg);
    return 1;
  }

  @Override
  public int info(String tag, String msg) {
    if (!enabled || !ensureNativeLoaded()) {
      return 0;
    }

    enqueue(2, tag, msg);
    return 1;
  }

  @Override
  public int warn(String tag, String msg) {
    if (!enabled || !ensureNativeLoaded()) {
      return 0;
    }

    enqueue(3, tag, msg);

    return 1;
  }

  @Override
  public int error(String tag, String msg) {
    if (!enabled || !ensureNativeLoaded()) {
      return 0;
    }

    enqueue(4, tag, msg);
    return 1;
  }

  /**
   * Entries come from LogEntry.pool under its lock, because the pool synchronizes only release; an
   * empty pool makes a new entry. The cast requires LogEntry.pool to be a SynchronizedPool.
   */
  public final void enqueue(int level, String tag, String msg) {
    SynchronizedPool<LogEntry> pool = (SynchronizedPool<LogEntry>) LogEntry.pool;
    LogEntry entry;
    synchronized (pool.lock) {
      entry = pool.acquire();
    }
    entry = entry == null ? new LogEntry() : entry;

    entry.level = level;
    entry.tag = tag;
    entry.message = msg;
    // The queue has no set capacity, so offer does not block the logging thread.
    queue.offer(entry);
  }

  @Override
  public void run() {
    // Runs for the life of the thread; an interrupt is printed and the loop goes on.
    while (true) {
      LogEntry entry = null;
      try {
        entry = queue.take();
        switch (entry.level) {
          case 0:
            Log.v(entry.tag, entry.message);
            break;
          case 1:
            Log.d(entry.tag, entry.message);
            break;
          case 2:
            Log.i(entry.tag, entry.message);
            break;
          case 3:
            Log.w(entry.tag, entry.message);
            break;
          case 4:
            Log.e(entry.tag, entry.message);
            break;
          default:
            // An unknown level throws out of run, which ends the consumer thread once the finally
            // has released the entry.
            throw new RuntimeException("invalid event:" + entry.level + "," + entry.tag + "," + entry.message);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        if (entry != null) {
          // Each entry taken from the queue goes back to the pool after it is written, so enqueue
          // can reuse it.
          LogEntry.pool.release(entry);
        }
      }
    }
  }

}
