/*
 * Declares every audio operation the API layer calls on a channel session: joining and leaving,
 * PK, roles and mic seats, capture and playback, routing, mixing, effects and voice changes, frame
 * observers, side info, and debug dumps. Most operations return nothing, so callers learn of
 * failures from later state or from listeners. The int-returning ones (profile, mixing, effect and
 * voice settings) return the implementation's own result codes. VideoApi declares the same names
 * for the shared session operations, so a change to one of those usually means a change in both
 * interfaces.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import app.lbs.link2.ChannelInfo2;
import app.lbs.link2.ChannelInfo3;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * The audio service of a channel session, as the API layer sees it (IAVContext.getAudioService).
 * AudioServiceImpl does the work; AudioEngineWrapper is the adapter the factory hands out.
 */
public interface AudioEngine {
    // session and channel
    boolean bindService();
    void prepare();
    void unprepare();
    /**
     * The boolean is the implementation's own answer on whether the channel could be started.
     */
    boolean startChannel(ChannelInfo3 info);
    void leaveChannel();
    /**
     * A PK takes a different info type from startChannel and is ended by stopPk, not by
     * leaveChannel.
     */
    void startPk(ChannelInfo2 info);
    void stopPk();
    boolean isInChannel();
    int getConnectState();
    /**
     * Listeners hear of the media server connection as a boolean; getConnectState gives the
     * current state as an int instead.
     */
    void addConnectStateListener(AudioStateListener listener);
    /**
     * Passes new server addresses for session sid when an existing channel gets its resources
     * again.
     */
    void onRegetChannelRes(long sid, List<IpInfo> ipInfos);
    void setAppId(int appId);
    void setStatId(int statId);
    /**
     * The map is keyed and valued by ints. setAudioConfigs and addConfigs take the same map type,
     * and the difference between them is up to the implementation.
     */
    void setAudioConfigs(Map<Integer, Integer> configs);
    void addConfigs(Map<Integer, Integer> configs);

    // role and mic seats
    void setClientRole(int role);
    /**
     * Sends the local user's role for session sid together with the mic seat number and the source
     * and mute flags.
     */
    void sendClientRole(long sid, boolean onMic, int micNum, boolean source, int muteFlag);
    void queryChannelUsers(long sid, int page);
    /**
     * The uids sit in an array, so callers pass the seats in their order.
     */
    void setSeatUids(long[] uids);

    // local and remote audio
    void enableLocalAudio(boolean enabled);
    void startRecord();
    void stopRecord();
    void muteLocalAudioStream(boolean mute);
    void muteRemoteAudioStream(long uid, boolean mute);
    void muteAllRemoteAudioStreams(boolean mute);
    void setDefaultMuteAllRemoteAudioStreams(boolean mute);
    void enableLocalAudioPlayer(boolean enabled);
    void adjustRecordingSignalVolume(int volume);
    void adjustPlaybackSignalVolume(int volume);

    // profile, call mode and route
    int setAudioProfile(int profile, int scenario);
    void setAudioQuality(int quality);
    void updateUseCommunicationMode();
    boolean isUseCommunicationMode();
    void setUserCallMode(boolean set);
    void setAudioCallMode(boolean useCallMode);
    void setEnableSpeakerphone(boolean enabled);
    boolean isSpeakerphoneEnabled();
    /**
     * Returns an int result code, unlike setEnableSpeakerphone, which returns nothing.
     */
    int setDefaultAudioRoutetoSpeakerphone(boolean enabled);

    // mixing
    void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);
    void stopAudioMixing();
    void pauseAudioMixing();
    void resumeAudioMixing();
    void adjustAudioMixingVolume(int volume);
    void adjustAudioMixingPlayoutVolume(int volume);
    void adjustAudioMixingPublishVolume(int volume);
    int getAudioMixingPlayoutVolume();
    int getAudioMixingDuration();
    int getAudioMixingCurrentPosition();
    int setAudioMixingPosition(int pos);
    int setAudioMixingPitch(int pitch);

    // effects, voice changer, in-ear monitoring
    double getEffectsVolume();
    int setEffectsVolume(double volume);
    int setVolumeOfEffect(int soundId, double volume);
    /**
     * The effect is addressed by soundId in every later effect call; publish and local pick
     * whether it goes to the channel, is played on the device, or both.
     */
    int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain,
                   boolean publish, boolean local);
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
    int setLocalVoiceChanger(int voiceChanger);
    int setLocalVoiceReverbPreset(int reverbPreset);
    int setLocalVoiceEqualizerPreset(int preset);
    int setLocalVoicePitch(double pitch);
    int setLocalVoiceEqualization(int bandFreq, int bandGain);
    int setLocalVoiceReverb(int key, int value);
    void enableInEarMonitoring(boolean enabled);
    void setInEarMonitoringVolume(int volume);
    void setInEarMonitoringVolumeRange(int lowBound, int highBound);

    // frames, volume indication, custom capture, side info
    int registerAudioFrameObserver(IAudioFrameObserver observer);
    /**
     * Takes a native pointer as a long, for observers that live outside the Java side.
     */
    int registerNativeAudioFrameObserver(long nativePtr);
    void enableAudioVolumeIndication(int interval, int smooth);
    void enableCustomAudioCapture(boolean enable, int sampleRate, int channels);
    void sendCustomAudioCapturePcmData(ByteBuffer pcm, int byteLen, double captureTimeMs);
    void sendMediaSideInfo(ByteBuffer sideInfo);
    void setBigoMediaSideCallback(BigoMediaSideCallback callback);
    void setMetadataObserver(OnMetadataCallback callback);

    // debug and statistics
    String dumpState();
    Map<String, Object> getStateMap();
    /**
     * Returns raw bytes for a code and a uid; VideoApi.getVideoData has the same shape.
     */
    byte[] getAudioData(int code, long uid);
}
