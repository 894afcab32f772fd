/*
 * Holds the one shared audio stream setting of the process.
 */
package app.audio2;

import android.media.AudioManager;

/** The stream whose volume the app controls; the play config keeps it on the routed stream. */
public class AppConfig {
    public static final AppConfig config = new AppConfig();

    /**
     * Marked volatile so that a stream type written on one thread is seen by threads that read it
     * later.
     */
    public volatile int audioType = AudioManager.STREAM_MUSIC;

    public static AppConfig getInstance() {
        return config;
    }
}
