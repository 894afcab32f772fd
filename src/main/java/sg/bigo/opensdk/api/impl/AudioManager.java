/*
 * Forwards the app's audio calls to the audio engine that the context returns, and adds a little
 * state of its own. The calls that change local capture or local mute first write the new value
 * into the shared ChannelConfig, so the value is still there if the engine is prepared again
 * later. Server mute pushes go through a ServerMutedStatus built on the same context, and only the
 * entries it returns reach the engine callback. Every other method does only what the engine
 * method does and returns the engine's result unchanged.
 */
package sg.bigo.opensdk.api.impl;

import java.nio.ByteBuffer;
import java.util.Map;

import app.audio.AudioEngine;
import app.audio.ChannelConfig;
import app.log.LogUtil;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IAudioManagerEx;

/**
 * The audio calls of the engine: each goes to the audio service of the context, keeps the local
 * state the services read again on role changes (ChannelConfig). The servers' mute pushes come
 * back as onUserMuteAudio for the users whose state changed.
 */
public class AudioManager implements IAudioManagerEx {
    private static final String TAG = Constants.getLogTag(AudioManager.class);

    private final IAVContext mAVContext;
    /**
     * One instance for the manager's whole life, so each push is compared with what earlier pushes
     * left behind.
     */
    private final ServerMutedStatus mServerMuted;

    public AudioManager(IAVContext avContext) {
        mAVContext = avContext;
        mServerMuted = new ServerMutedStatus(avContext);
    }

    /**
     * Looked up on every call rather than held in a field, so each call reaches whichever engine
     * the context returns at that moment.
     */
    private AudioEngine audio() {
        return mAVContext.getAudioService();
    }

    @Override
    public void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> mutedStatus) {
        // The local uid is read from the channel config at each push, so a uid set by a later join
        // is used.
        Map<Long, Boolean> changed = mServerMuted.update(sid, mutedStatus, mAVContext.getMediaSdkState().uid);
        // An empty result fires no callback; each entry is reported with its uid key and its muted
        // value, in the map's iteration order.
        for (Map.Entry<Long, Boolean> e : changed.entrySet()) {
            mAVContext.getAVEngineCallback().onUserMuteAudio(e.getKey(), e.getValue());
        }
    }

    @Override
    public void startAudioRecording() {
        audio().startRecord();
    }

    @Override
    public void stopAudioRecording() {
        audio().stopRecord();
    }

    @Override
    public void adjustRecordingSignalVolume(int volume) {
        audio().adjustRecordingSignalVolume(volume);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        audio().adjustPlaybackSignalVolume(volume);
    }

    @Override
    public void enableLocalAudio(boolean enabled) {
        LogUtil.info(TAG, "enableLocalAudio " + enabled);
        // Stored before the engine call, so the config already holds the new value when a later
        // join prepares the engine and setClientRole puts the local-audio setting back.
        mAVContext.getMediaSdkState().recordEnabled = enabled;
        audio().enableLocalAudio(enabled);
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean muted) {
        audio().muteRemoteAudioStream(uid, muted);
    }

    @Override
    public void muteLocalAudioStream(boolean muted) {
        LogUtil.info(TAG, "muteLocalAudioStream " + muted);
        ChannelConfig state = mAVContext.getMediaSdkState();
        // Both flags always get the same value here, so a reader of either one sees the latest
        // local mute choice.
        state.localAudioMuted = muted;
        state.audioMuted = muted;
        audio().muteLocalAudioStream(muted);
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean muted) {
        audio().muteAllRemoteAudioStreams(muted);
    }

    @Override
    public void setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        audio().setDefaultMuteAllRemoteAudioStreams(muted);
    }

    @Override
    public int setAudioProfile(int profile, int scene) {
        // The engine's result code is returned as it is, with no mapping.
        return audio().setAudioProfile(profile, scene);
    }

    @Override
    public void updateUseCommunicationMode() {
        audio().updateUseCommunicationMode();
    }

    @Override
    public boolean isUseCommunicationMode() {
        return audio().isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean userCallMode) {
        audio().setUserCallMode(userCallMode);
    }

    @Override
    public void setAudioCallMode(boolean enable) {
        audio().setAudioCallMode(enable);
    }

    @Override
    public void setEnableSpeakerphone(boolean enable) {
        audio().setEnableSpeakerphone(enable);
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return audio().isSpeakerphoneEnabled();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultEnable) {
        return audio().setDefaultAudioRoutetoSpeakerphone(defaultEnable);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enable) {
        audio().enableLocalAudioPlayer(enable);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        audio().setAudioConfigs(configs);
    }

    @Override
    public void enableInEarMonitoring(boolean enableEarBack) {
        audio().enableInEarMonitoring(enableEarBack);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        audio().setInEarMonitoringVolume(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int min, int max) {
        audio().setInEarMonitoringVolumeRange(min, max);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver audioFrameObserver) {
        return audio().registerAudioFrameObserver(audioFrameObserver);
    }

    @Override
    public int registerNativeAudioFrameObserver(long callbackPtr) {
        return audio().registerNativeAudioFrameObserver(callbackPtr);
    }

    @Override
    public int setLocalVoiceChanger(int vocType) {
        return audio().setLocalVoiceChanger(vocType);
    }

    @Override
    public int setLocalVoiceReverbPreset(int reverPreset) {
        return audio().setLocalVoiceReverbPreset(reverPreset);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int equPreset) {
        return audio().setLocalVoiceEqualizerPreset(equPreset);
    }

    @Override
    public int setLocalVoicePitch(double pitch) {
        return audio().setLocalVoicePitch(pitch);
    }

    @Override
    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return audio().setLocalVoiceEqualization(bandFrequency, bandGain);
    }

    @Override
    public int setLocalVoiceReverb(int reverbKey, int value) {
        return audio().setLocalVoiceReverb(reverbKey, value);
    }

    @Override
    public void setAudioQuality(int quality) {
        audio().setAudioQuality(quality);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        audio().enableAudioVolumeIndication(interval, smooth);
    }

    @Override
    public void setCustomAudioCapture(boolean enable, int sampleRate, int channel) {
        // The interface's setCustomAudioCapture maps onto the engine's enableCustomAudioCapture;
        // the flag, sample rate and channel count pass through unchanged.
        audio().enableCustomAudioCapture(enable, sampleRate, channel);
    }

    @Override
    public void sendCustomAudioCapturePcmData(ByteBuffer data, int length, double timeStamp) {
        // Nothing is checked here: the buffer, the length and the timestamp go to the engine as
        // given.
        audio().sendCustomAudioCapturePcmData(data, length, timeStamp);
    }
}
