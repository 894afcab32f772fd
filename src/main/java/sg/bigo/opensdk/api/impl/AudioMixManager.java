/*
 * Passes every audio mixing call straight to the audio service of the context, which is looked up
 * again on each call, and returns the service's own values. It keeps no state apart from the
 * context, so pausing, resuming, seeking and the volume getters all rest on the service.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioMixManager;

/**
 * The 12 mixing calls, each forwarded to the audio service of the context.
 */
public class AudioMixManager implements IAudioMixManager {
    private final IAVContext mAVContext;

    public AudioMixManager(IAVContext avContext) {
        mAVContext = avContext;
    }

    @Override
    public void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        // The path and the loopback, replace and cycle values are passed as given; there is no
        // check here on an empty or null path.
        mAVContext.getAudioService().startAudioMixing(filePath, loopback, replace, cycle);
    }

    @Override
    public void stopAudioMixing() {
        mAVContext.getAudioService().stopAudioMixing();
    }

    @Override
    public void pauseAudioMixing() {
        mAVContext.getAudioService().pauseAudioMixing();
    }

    @Override
    public void resumeAudioMixing() {
        mAVContext.getAudioService().resumeAudioMixing();
    }

    @Override
    public void adjustAudioMixingVolume(int volume) {
        mAVContext.getAudioService().adjustAudioMixingVolume(volume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int volume) {
        mAVContext.getAudioService().adjustAudioMixingPlayoutVolume(volume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int volume) {
        mAVContext.getAudioService().adjustAudioMixingPublishVolume(volume);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return mAVContext.getAudioService().getAudioMixingPlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration() {
        return mAVContext.getAudioService().getAudioMixingDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return mAVContext.getAudioService().getAudioMixingCurrentPosition();
    }

    @Override
    public int setAudioMixingPosition(int pos) {
        // The position and pitch setters return the service's result code unchanged.
        return mAVContext.getAudioService().setAudioMixingPosition(pos);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        return mAVContext.getAudioService().setAudioMixingPitch(pitch);
    }
}
