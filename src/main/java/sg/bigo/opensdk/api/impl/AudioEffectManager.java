/*
 * Implements the sound-effect API by forwarding every call, arguments unchanged, to the audio
 * service fetched from the AVContext at call time, and returning that service's result as is.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.api.IAudioEffectManager;

public class AudioEffectManager implements IAudioEffectManager {
    /**
     * The only state. The audio service is looked up on every call and never stored here.
     */
    private AVContext mAVContext;

    /**
     * The context must not be null; with a null context every later call throws a
     * NullPointerException.
     */
    public AudioEffectManager(AVContext avContext) {
        mAVContext = avContext;
    }

    @Override
    public double getEffectsVolume() {
        return mAVContext.getAudioService().getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double effectVolume) {
        return mAVContext.getAudioService().setEffectsVolume(effectVolume);
    }

    @Override
    public int setVolumeOfEffect(int soundId, double volume) {
        return mAVContext.getAudioService().setVolumeOfEffect(soundId, volume);
    }

    /**
     * All eight arguments pass through in the same order. The audio service decides their valid
     * ranges and what the return code means.
     */
    @Override
    public int playEffect(int soundId, String filePath, int loopCount, double publicVolume, double playbackVolume, double audioMixingRevertPitch, boolean isPublish,
            boolean isLocal) {
        return mAVContext.getAudioService().playEffect(soundId, filePath, loopCount, publicVolume, playbackVolume, audioMixingRevertPitch, isPublish, isLocal);
    }

    @Override
    public int stopEffect(int soundId) {
        return mAVContext.getAudioService().stopEffect(soundId);
    }

    @Override
    public int stopAllEffects() {
        return mAVContext.getAudioService().stopAllEffects();
    }

    @Override
    public int preloadEffect(int soundId, String filePath) {
        return mAVContext.getAudioService().preloadEffect(soundId, filePath);
    }

    @Override
    public int unloadEffect(int soundId) {
        return mAVContext.getAudioService().unloadEffect(soundId);
    }

    @Override
    public int pauseEffect(int soundId) {
        return mAVContext.getAudioService().pauseEffect(soundId);
    }

    @Override
    public int pauseAllEffects() {
        return mAVContext.getAudioService().pauseAllEffects();
    }

    @Override
    public int resumeEffect(int soundId) {
        return mAVContext.getAudioService().resumeEffect(soundId);
    }

    @Override
    public int resumeAllEffects() {
        return mAVContext.getAudioService().resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int soundId) {
        return mAVContext.getAudioService().getEffectFileDuration(soundId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int soundId) {
        return mAVContext.getAudioService().getCurrentEffectFilePlayPosition(soundId);
    }

    /**
     * Position units and bounds are whatever the audio service accepts; nothing is checked here.
     */
    @Override
    public int setCurrentEffectFilePlayPosition(int soundId, int position) {
        return mAVContext.getAudioService().setCurrentEffectFilePlayPosition(soundId, position);
    }
}
