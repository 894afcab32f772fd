/*
 * Adds server-side mute updates and a custom PCM capture input to IAudioManager.
 */
package sg.bigo.opensdk.api;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The audio manager as the engine's own modules see it.
 */
public interface IAudioManagerEx extends IAudioManager {

    /**
     * The servers' audio mute state of the channel sid, by uid.
     */
    void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> mutedStatus);

    /**
     * Custom audio capture (IAVEngine.setCustomAudioCapture / sendCustomAudioCapturePcmData): the
     * app's PCM replaces the microphone.
     */
    void setCustomAudioCapture(boolean enable, int sampleRate, int channel);

    /**
     * The PCM sent here has no format fields of its own; its sampleRate and channel come from
     * setCustomAudioCapture.
     */
    void sendCustomAudioCapturePcmData(ByteBuffer data, int length, double timeStamp);
}
