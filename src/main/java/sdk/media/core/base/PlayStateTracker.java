/*
 * One shared counter reached through a static instance; only the decrement lives in this class.
 */
package sdk.media.core.base;

/** Counts the audio tracks of this process that are playing; callers lock on the instance. */
public class PlayStateTracker {
    private static final PlayStateTracker INSTANCE = new PlayStateTracker();

    public int playCount;

    public static PlayStateTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void markStopped() {
        // Floors at zero, so an extra stop with nothing counted leaves playCount at 0.
        if (playCount > 0) {
            playCount--;
        }
    }
}
