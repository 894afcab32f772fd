/*
 * Keeps released objects in an array used as a stack, so acquire returns the most recently
 * released one; the pool never creates objects itself.
 */
package app.log;

/**
 * A fixed-capacity pool of idle objects for reuse.
 */
public class ObjectPool<T> {
  public final Object[] items;
  public int size;

  public ObjectPool(int capacity) {
    if (capacity <= 0) {
      throw new IllegalArgumentException("capacity <= 0");
    }
    items = new Object[capacity];
  }

  /** Returns an idle object, or null when the pool is empty. */
  @SuppressWarnings("unchecked")
  public T acquire() {
    if (size == 0) {
      return null;
    }
    T item = (T) items[--size];
    items[size] = null;
    return item;
  }

  /** Returns false when the pool is full; the object is then left to the collector. */
  public boolean release(T item) {
    // The linear scan rejects releasing the same object twice, which would otherwise hand it to
    // two callers; it costs O(size) per release.
    for (int i = 0; i < size; i++) {
      if (items[i] == item) {
        throw new IllegalStateException("Already in the pool!");
      }
    }
    if (size == items.length) {
      return false;
    }
    items[size++] = item;
    return true;
  }
}
