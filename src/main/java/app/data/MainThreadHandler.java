/*
 * Lazily creates one Handler on the main looper with double-checked locking. The volatile field
 * lets other threads see the finished handler without taking the lock.
 */
package app.data;

import android.os.Handler;
import android.os.Looper;

/**
 * The one handler of the main thread that the SDK posts to.
 */
public class MainThreadHandler {
  public static volatile Handler handler;

  public static Handler getInstance() {
    if (handler == null) {
      synchronized (MainThreadHandler.class) {
        if (handler == null) {
          handler = new Handler(Looper.getMainLooper());
        }
      }
    }
    return handler;
  }
}
