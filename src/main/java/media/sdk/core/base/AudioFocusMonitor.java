/*
 * Relays audio focus for the whole process. A lazily created singleton is the focus listener
 * passed to AudioManager, and each focus change is forwarded with this process id to every
 * registered listener. PlayerMuteHelper requests or abandons focus through that singleton.
 */
package media.sdk.core.base;

import android.content.Context;
import android.media.AudioManager;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the process's audio focus and tells every registered listener about focus changes.
 */
public class AudioFocusMonitor implements AudioManager.OnAudioFocusChangeListener {
    public interface AudioFocusListener {
        void onAudioFocusCahanged(int processId, int focusChange);
    }

    private static AudioFocusMonitor instance;

    private final AudioManager audioManager;
    /**
     * Copy-on-write, so listeners can register while a focus change is being dispatched.
     */
    private final List<AudioFocusListener> listeners = new CopyOnWriteArrayList<>();

    private AudioFocusMonitor(Context context) {
        // The service comes from the application context, so the long-lived singleton holds no
        // reference to the caller's context.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioFocusMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new AudioFocusMonitor(context);
        }
        return instance;
    }

    public void register(AudioFocusListener listener) {
        // Registering the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        for (AudioFocusListener listener : listeners) {
            listener.onAudioFocusCahanged(Process.myPid(), focusChange);
        }
    }

    /** Takes or gives back the focus for a player's stream. */
    public static class PlayerMuteHelper {
        /**
         * With {@code manage} the focus for {@code streamType} is requested, and true is returned
         * when it was granted; without it the focus is abandoned and false is returned.
         */
        public static boolean shouldMute(int streamType, boolean manage) {
            AudioFocusMonitor monitor = instance;
            // Before any getInstance call there is no monitor, so no focus is requested and false
            // is returned.
            if (monitor == null) {
                return false;
            }
            if (!manage) {
                monitor.audioManager.abandonAudioFocus(monitor);
                return false;
            }
            return monitor.audioManager.requestAudioFocus(monitor, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }
}
