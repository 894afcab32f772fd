/*
 * Every per-effect call names its effect by an int soundId, and each All call acts on every effect
 * at once. Volumes are doubles; positions and durations are ints.
 */
package sg.bigo.opensdk.api;

/**
 * Sound effects, each known by its sound id.
 */
public interface IAudioEffectManager {

    double getEffectsVolume();

    int setEffectsVolume(double effectVolume);

    int setVolumeOfEffect(int soundId, double volume);

    /**
     * Takes separate publish and playback volumes, and separate isPublish and isLocal flags, all
     * in one call.
     */
    int playEffect(int soundId, String filePath, int loopCount, double publicVolume, double playbackVolume,
                   double audioMixingRevertPitch, boolean isPublish, boolean isLocal);

    int stopEffect(int soundId);

    int stopAllEffects();

    int preloadEffect(int soundId, String filePath);

    int unloadEffect(int soundId);

    int pauseEffect(int soundId);

    int pauseAllEffects();

    int resumeEffect(int soundId);

    int resumeAllEffects();

    int getEffectFileDuration(int soundId);

    int getCurrentEffectFilePlayPosition(int soundId);

    int setCurrentEffectFilePlayPosition(int soundId, int position);
}
