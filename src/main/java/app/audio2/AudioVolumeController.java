/*
 * Maps an app-level volume onto the system stream chosen by AppConfig and records the level
 * Android actually applied. changeSystemVol is the only path that writes to AudioManager;
 * handleLowVolume only stores state for a caller to read.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import sdk.device.SdkConfig;

import app.log.Logger;

public class AudioVolumeController {
    public Context context;
    public AudioManager audioManager;
    public boolean zeroVolume = false;
    public int currentVolume = 0;
    public boolean lowVolumeHandled = false;
    public int lastVolume = 0;

    public AudioVolumeController(Context context) {
        Logger.info("StartSeq", "AudioVolumeController constructor");
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The instance returned by getInstance is discarded; the stream type is read from the static
     * AppConfig.config field.
     */
    public int getStreamType() {
        AppConfig.getInstance();
        return AppConfig.config.audioType;
    }

    /**
     * Scales with (volume + 1) * max / SdkConfig mode using integer division, so volume 4 with a
     * maximum of 15 and a mode of 10 gives 5 * 15 / 10 = 7. Values above the maximum are clamped,
     * and volume 0 sets the stream to 0 unless the formula already exceeds the maximum.
     */
    public void changeSystemVol(int volume) {
        int maxVolume = this.audioManager.getStreamMaxVolume(this.getStreamType());
        int sdkVolume = (volume + 1) * maxVolume / SdkConfig.getInstance().mode;
        if (sdkVolume > maxVolume) {
            this.audioManager.setStreamVolume(this.getStreamType(), maxVolume, 0);
        } else if (volume == 0) {
            this.zeroVolume = true;
            this.audioManager.setStreamVolume(this.getStreamType(), 0, 0);
        } else {
            this.audioManager.setStreamVolume(this.getStreamType(), sdkVolume, 0);
        }

        // Read back rather than copied from sdkVolume, so it holds the level the system accepted.
        this.currentVolume = this.audioManager.getStreamVolume(this.getStreamType());
    }

    /** Notes a drop of the stream to 1 or less, so the monitor reports it once per drop. */
    public void handleLowVolume(int volume) {
        lowVolumeHandled = true;
        lastVolume = volume;
    }
}
