/*
 * All three callbacks share one signature, so one handler can read any frame from its samples,
 * bytesPerSample and channels.
 */
package sg.bigo.opensdk.api;

/**
 * Raw PCM frames of the recording, the playback and the effect files.
 */
public interface IAudioFrameObserver {

    void onRecordFrame(byte[] buf, int frameType, int samples, int bytesPerSample, int channels);

    void onPlaybackFrame(byte[] buf, int frameType, int samples, int bytesPerSample, int channels);

    void onEffectFileFrame(byte[] buf, int frameType, int samples, int bytesPerSample, int channels);
}
