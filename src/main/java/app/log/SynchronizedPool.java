/*
 * Runs release under the public lock; acquire is not overridden, so callers such as
 * XlogWriter.enqueue take that lock themselves.
 */
package app.log;

import android.support.annotation.NonNull;

public class SynchronizedPool<T> extends ObjectPool<T> {
  public final Object lock = new Object();

  public SynchronizedPool(int capacity) {
    super(capacity);
  }

  @Override
  public boolean release(@NonNull T thiz) {
    synchronized (lock) {
      return super.release(thiz);
    }
  }

}
