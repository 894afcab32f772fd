/*
 * Abstract base whose getInstance lazily builds the single tracker under a class lock, so every
 * caller shares one object; subclasses supply init and listener registration.
 */
package app.foreground;

import android.content.Context;

/** Process-wide tracker of whether the app is in the foreground; ForegroundManager does the work. */
public abstract class ForegroundManagerBase {
    /** Told on the main thread when the app comes to or leaves the foreground. */
    public interface ForegroundListener {
        void markForeground(boolean foreground);
    }

    private static volatile ForegroundManagerBase instance;

    public static ForegroundManagerBase getInstance() {
        if (instance == null) {
            synchronized (ForegroundManagerBase.class) {
                if (instance == null) {
                    // Always builds a ForegroundManager; after that, the getter returns the same
                    // instance to every caller.
                    instance = new ForegroundManager();
                }
            }
        }
        return instance;
    }

    /** Starts tracking the application of {@code context}; later calls are ignored. */
    public abstract void init(Context context);

    public abstract void addListener(ForegroundListener listener);
}
