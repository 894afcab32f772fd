/*
 * Mutes or unmutes an attached player in response to audio focus changes from the shared
 * AudioFocusMonitor, which this object registers with on construction. attachPlayer decides the
 * initial mute from the play config's stream type and keeps the player only when it is attached
 * muted. onAudioFocusCahanged updates hasFocus and calls applyMuteState, which combines the call,
 * user-mute, background and focus flags into a single mute decision.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.mediasdk.YYMedia;

import audio.play.AudioPlayConfig;
import media.sdk.core.base.AudioFocusMonitor;
import app.log.Logger;

public class AudioFocusManager implements AudioFocusMonitor.AudioFocusListener {

    public boolean inBackground = false;
    public boolean hasFocus = false;
    public boolean inCall = false;

    public boolean muted = false;
    public YYMedia player = null;

    public AudioFocusManager(Context context) {
        Logger.info("StartSeq", "AudioFocusManager constructor");
        AudioFocusMonitor.getInstance(context).register(this);
    }

    public boolean attachPlayer(YYMedia player, boolean isMuted) {
        // Returns false without attaching anything when the shared play config is null.
        AudioPlayConfig config = AudioDeviceManager.getInstance().playConfig;
        if (config == null) {
            return false;
        }
        boolean muted = AudioFocusMonitor.PlayerMuteHelper.shouldMute(config.streamType, isMuted);
        // The player is kept only when isMuted is true; otherwise any earlier player is dropped,
        // and later focus changes are only logged.
        this.player = isMuted ? player : null;
        return muted;
    }

    @Override
    public void onAudioFocusCahanged(int processId, int focusChange) {
        String desc = null;
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            desc = "Focus Gain";
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            desc = "Focus Gain Transient";
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            desc = "Focus Gain Transient May Duck";
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            desc = "Focus Gain Transient Exclusive";
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            desc = "Focus Loss";
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            desc = "Focus Loss Transient";
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            desc = "Focus Loss Transient Can Duck";
            break;
        default:
            desc = Integer.toString(focusChange);
            break;
        }

        Logger.debug(TAG, "AudioFocus changed:"+desc);

        // Every focus code is logged, but codes are acted on only when a player is attached.
        if (player == null) {
            return; // not attached
        }

        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            hasFocus = true;
            // Gaining focus in the background only records it; the mute state is reapplied only
            // when focus is gained in the foreground.
            if (!inBackground) applyMuteState();
            else {
                Logger.debug(TAG, "togglePlayerMute: "
                        + "Call:" + inCall
                        + ", BG:" + inBackground
                        + ", Focus:" + hasFocus
                        + ", Muted:");
            }
            break;
        // Loss and transient loss clear the focus flag; a can-duck loss and the may-duck or
        // exclusive gains leave both the flags and the mute state unchanged.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS:
            hasFocus = false;
            applyMuteState();
            break;
        }
    }

    /**
     * Priority: a call or a user mute always mutes; in the foreground the player is unmuted
     * whatever the focus; in the background it is muted without focus and otherwise keeps its
     * current state.
     */
    public final void applyMuteState() {
        String log = "togglePlayerMute: "
                + "Call:" + inCall
                + ", BG:" + inBackground
                + ", Focus:" + hasFocus
                + ", Muted:" + muted;

        if (player != null) {
            if (inCall) {
                // mute on phone call.
                log += "->true";
                player.internalMutePlayer(true);
            }
            else if (muted) {
                // mute by user.
                log += "->true";
                player.internalMutePlayer(true);
            }
            else if (!inBackground) {
                // unmute on foreground
                log += "->false";
                player.internalMutePlayer(false);
            }
            else if (!hasFocus) {
                // mute on no focus in background.
                log += "->true";
                player.internalMutePlayer(true);
            }
            else {
                // keep as is
                log += " keep";
            }
        }

        Logger.debug(TAG, log);
    }

    private static final String TAG = "AudioFocusManager";
}
