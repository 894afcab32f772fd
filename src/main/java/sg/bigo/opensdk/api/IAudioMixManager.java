/*
 * Drives one mixing track with start, pause, resume and stop. Volumes are ints and can be set for
 * both paths at once, or for playout and publish separately.
 */
package sg.bigo.opensdk.api;

/**
 * Audio mixing: a music file played into the local playback and the published stream.
 */
public interface IAudioMixManager {

    void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    void stopAudioMixing();

    void pauseAudioMixing();

    void resumeAudioMixing();

    void adjustAudioMixingVolume(int volume);

    void adjustAudioMixingPlayoutVolume(int volume);

    void adjustAudioMixingPublishVolume(int volume);

    /**
     * Only the playout volume has a getter; the publish volume is set here but not read back.
     */
    int getAudioMixingPlayoutVolume();

    int getAudioMixingDuration();

    int getAudioMixingCurrentPosition();

    int setAudioMixingPosition(int pos);

    int setAudioMixingPitch(int pitch);
}
