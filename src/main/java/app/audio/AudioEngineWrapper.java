/*
 * AudioEngineWrapper implements AudioEngine as a thin layer over one AudioServiceImpl created in
 * the constructor. Most calls are forwarded either to that service's own methods or to its media
 * member. The voice-changer, reverb, equalizer, voice-pitch, mixing-pitch and in-channel calls
 * instead go straight to the MediaCrossPlatformApi singleton and bypass the service. A few methods
 * add logic before forwarding: a headset check on speakerphone, the autoCommunicationMode guard on
 * call mode, volume clamping and filtering of empty channel responses. Every forwarding method
 * dereferences engine, so the constructor must have completed before any call.
 */
package app.audio;

import android.content.Context;
import android.util.Log;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import app.lbs.link2.ChannelInfo2;
import app.lbs.link2.ChannelInfo3;
import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.rtm.IpInfo;

public class AudioEngineWrapper implements AudioEngine {
    public static final String LOG_TAG = Constants.getLogTag(AudioEngineWrapper.class);
    /**
     * Public, so callers outside this class can reach the service and its media, channelConfig and
     * configs members directly, without going through the checks in the methods below.
     */
    public AudioServiceImpl engine;
    public IAVContext avContext;
    public Context appContext;

    /**
     * Stores the caller's avContext but gives the service the application context rather than the
     * context passed in. channelConfig is passed through and later read by setUserCallMode and
     * written by setAudioCallMode.
     */
    public AudioEngineWrapper(Context context, IAVContext avContext, @NonNull ChannelConfig channelConfig) {
        this.avContext = avContext;
        appContext = context.getApplicationContext();
        engine = new AudioServiceImpl(appContext, this.avContext, channelConfig);
    }

    @Override
    public void setEnableSpeakerphone(boolean isOn) {
        Log.i(LOG_TAG, "setEnableSpeakerphone isOn->" + isOn);
        // While a headset or Bluetooth device is in use, the request is only logged and nothing
        // changes. Otherwise both the default route held by the AV context's audio manager and the
        // service's audioManager are set to the same value.
        if (!engine.media.isUsingHeadSetOrBlueTooth()) {
            engine.avContext.getAudioManager().setDefaultAudioRoutetoSpeakerphone(isOn);
            engine.audioManager.setSpeakerphoneOn(isOn);
        }
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return engine.isSpeakerphoneEnabled();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return engine.media.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void addConfigs(Map<Integer, Integer> configs) {
        // Merges rather than replaces: with existing {1:5, 2:7}, adding {2:9} leaves {1:5, 2:9}.
        engine.configs.putAll(configs);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        // Clearing and refilling under the map's own monitor means code that also synchronizes on
        // engine.configs never sees the empty map between the two steps. Setting {2:9} over {1:5,
        // 2:7} leaves only {2:9}.
        synchronized (engine.configs) {
            engine.configs.clear();
            engine.configs.putAll(configs);
        }
    }

    @Override
    public void startRecord() {
        engine.media.startRecord();
    }

    @Override
    public void stopRecord() {
        engine.media.stopRecord();
    }

    @Override
    public void setClientRole(int role) {
        engine.setClientRole(role);
    }

    @Override
    public void sendClientRole(long channelId, boolean isAnchor, int publishType, boolean sendlocalAudio,int scheduleAppid){
        engine.sendClientRole(channelId,isAnchor,publishType,sendlocalAudio,scheduleAppid);
    }

    @Override
    public void queryChannelUsers(long uid, int volume) {
        engine.queryChannelUsers(uid, volume);
    }

    @Override
    public int getConnectState() {
        // Reads the service's connectState field directly, so the value is whatever the service
        // last stored there.
        return engine.connectState;
    }

    @Override
    public void setSeatUids(long[] uids) {
        engine.setSeatUids(uids);
    }

    @Override
    public void onRegetChannelRes(long streamId, List<IpInfo> ips) {
        // A null ip list or a zero stream id is dropped silently, so the service only receives
        // responses tied to a non-zero stream.
        if (ips != null && streamId != 0L) {
            engine.onRegetChannelRes(streamId, ips);
        }
    }

    @Override
    public void setAppId(int appId) {
        // The app id and stat id go to the media layer, not to the service.
        engine.media.setAppId(appId);
    }

    @Override
    public void setStatId(int statId) {
        engine.media.setStatId(statId);
    }

    @Override
    public void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        engine.startAudioMixing(filePath, loopback, replace, cycle);
    }

    /**
     * 结束音效文件播放
     *
     */
    @Override
    public void stopAudioMixing(){
        // The mixing controls from here to setAudioMixingPosition map one-to-one onto the media
        // layer's karaoke calls, whereas startAudioMixing goes through the service.
        engine.media.stopKaraoke();
    }

    @Override
    public void pauseAudioMixing(){
        engine.media.pauseKaraoke();
    }

    @Override
    public void resumeAudioMixing(){
        engine.media.resumeKaraoke();
    }

    @Override
    public void adjustAudioMixingVolume(int playoutVolume){
        // Sets the overall karaoke volume through a different media call from the separate playout
        // and publish (mixsend) setters below.
        engine.media.setKaraokeVolume(playoutVolume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int playoutVolume){
        engine.media.setKaraokePlayoutVolume(playoutVolume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int publishVolume){
        engine.media.setKaraokeMixsendVolume(publishVolume);
    }

    @Override
    public int getAudioMixingPlayoutVolume(){
        return engine.media.getKaraokePlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration(){
        return engine.media.getKaraokeFileDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition(){
        return engine.media.getKaraokeCurrentPlayPosition();
    }

    @Override
    public int setAudioMixingPosition(int pos){
        return engine.media.setKaraokeCurrentPlayPosition(pos);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        // Mixing pitch skips engine.media and goes to the MediaCrossPlatformApi singleton, as do
        // the local voice effect setters further down.
        return MediaCrossPlatformApi.instance().pollysdkSetAudioMixingPitch(pitch);
    }

    @Override
    public int setAudioProfile(int profile, int scenario){
        return engine.setAudioProfile(profile,scenario);
    }

    @Override
    public void updateUseCommunicationMode() {
        engine.updateUseCommunicationMode();
    }

    @Override
    public boolean isUseCommunicationMode() {
        return engine.media.isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean isUseCallMode) {
        // When channelConfig.autoCommunicationMode is on, the request is ignored, with no return
        // value or log to show it.
        if (!engine.channelConfig.autoCommunicationMode) {
            engine.media.setIsUseCallMode(isUseCallMode);
        }
    }

    @Override
    public void setAudioCallMode(boolean openEarPhone) {
        // The flag is recorded before bindService is attempted, and bindService's boolean result
        // is ignored. The earphone and communication-mode flags are then applied to media whether
        // or not binding succeeded, and both receive the same openEarPhone value.
        engine.channelConfig.audioCallModeSet = true;

        engine.bindService();

        engine.media.setEarPhoneSupport(openEarPhone);
        engine.media.setUseCommunicationMode(openEarPhone);
    }

    @Override
    public void adjustRecordingSignalVolume(int volume){
        // clamp to 0..200
        int min = Math.min(200, Math.max(0, volume));
        // For example, -5 becomes 0, 250 becomes 200 and 120 passes unchanged; the clamped value
        // is sent as the microphone volume.
        engine.media.setMicVolume(min);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume){
        // clamp to 0..200
        int min = Math.min(200, Math.max(0, volume));
        // Same clamp as the recording path, applied to the playback level: 300 becomes 200.
        engine.media.setVolLevel(min);
    }

    @Override
    public void enableLocalAudio(boolean enabled){
        engine.enableLocalAudio(enabled);
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        engine.muteLocalAudioStream(mute);
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean mute) {
        engine.muteAllRemoteAudioStreams(mute);
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean mute) {
        engine.muteRemoteAudioStream(uid, mute);
    }

    @Override
    public void setDefaultMuteAllRemoteAudioStreams(boolean mute) {
        engine.setDefaultMuteAllRemoteAudioStreams(mute);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enabled) {
        engine.enableLocalAudioPlayer(enabled);
    }


    @Override
    public void prepare() {
        engine.prepare();
    }

    @Override
    public void unprepare() {
        engine.unprepare();
    }

    @Override
    public boolean bindService() {
        return engine.bindService();
    }

    @Override
    public boolean startChannel(ChannelInfo3 listener) {
        return engine.startChannel(listener);
    }

    @Override
    public void startPk(ChannelInfo2 listener) {
        engine.startPk(listener);
    }

    @Override
    public void leaveChannel() {
        engine.leaveChannel();
    }

    @Override
    public void stopPk() {
        engine.stopPk();
    }

    @Override
    public void sendMediaSideInfo(ByteBuffer buffer) {
        engine.media.sendMediaSideInfo(buffer);
    }

    @Override
    public void setBigoMediaSideCallback(BigoMediaSideCallback callback) {
        engine.setBigoMediaSideCallback(callback);
    }

    @Override
    public void setMetadataObserver(OnMetadataCallback callback) {
        engine.setMetadataObserver(callback);
    }

    @Override
    public void addConnectStateListener(AudioStateListener customAudioStateListener) {
        engine.addConnectStateListener(customAudioStateListener);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        engine.media.pollyMedia_enableInEarMonitoring(enabled);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        engine.media.pollyMedia_setInEarMonitoringVolume(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int min, int max) {
        engine.media.pollyMedia_setInEarMonitoringVolumeRange(min, max);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        AudioServiceImpl.AudioFrameAdapter adapter = null;
        if (observer != null) {
            // A null observer leaves adapter null, which is passed on and clears the media frame
            // listener. A non-null one is wrapped in an AudioFrameAdapter inner instance bound to
            // this engine. The method returns 0 in both cases.
            adapter = engine.new AudioFrameAdapter(observer);
        }
        engine.media.setAudioFrameListener(adapter);
        return 0;
    }

    @Override
    public int registerNativeAudioFrameObserver(long observer) {
        // Unlike registerAudioFrameObserver, the native observer is a raw long handle passed
        // unchanged, and media's own return code is returned.
        return engine.media.setNativeAudioFrameListener(observer);
    }

    /*
    * 设置本地变声类型
    */
    @Override
    public int setLocalVoiceChanger(int voiceChanger) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceChanger(voiceChanger);
    }

    /*
     * 设置本地变声混响效果
     */
    @Override
    public int setLocalVoiceReverbPreset(int reverbPreset) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverbPreset(reverbPreset);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int voiceEqualizerPreset){
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualizerPreset(voiceEqualizerPreset);
    }


    /*
     * 设置本地声音变调
     */
    @Override
    public int setLocalVoicePitch(double pitch){
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoicePitch(pitch);
    }

    @Override
    public int setLocalVoiceEqualization(int bandIndex, int bandGain){
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualization(bandIndex,bandGain);
    }

    @Override
    public int setLocalVoiceReverb(int reverbKey, int value){
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverb(reverbKey,value);
    }



    @Override
    public double getEffectsVolume() {
        return engine.media.pollyMedia_getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double volume) {
        return engine.media.pollyMedia_setEffectsVolume(volume);
    }

    @Override
    public int setVolumeOfEffect(int soundId, double volume) {
        return engine.media.pollyMedia_setVolumeOfEffect(soundId, volume);
    }

    @Override
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan,
                          double gain, boolean publish, boolean local) {
        // Each play first calls enableEffectListener on the service; of the effect calls, only
        // playEffect and preloadEffect do this.
        engine.enableEffectListener();
        return engine.media.pollyMedia_playEffect(soundId, filePath, loopCount, pitch, pan, gain,
                publish, local);
    }

    @Override
    public int stopEffect(int soundId) {
        return engine.media.pollyMedia_stopEffect(soundId);
    }

    @Override
    public int stopAllEffects() {
        return engine.media.pollyMedia_stopAllEffects();
    }

    @Override
    public int preloadEffect(int soundId, String filePath) {
        // Enables the effect listener the same way as playEffect, so a preload alone is enough to
        // turn it on.
        engine.enableEffectListener();
        return engine.media.pollyMedia_preloadEffect(soundId, filePath);
    }

    @Override
    public int unloadEffect(int soundId) {
        return engine.media.pollyMedia_unloadEffect(soundId);
    }

    @Override
    public int pauseEffect(int soundId) {
        return engine.media.pollyMedia_pauseEffect(soundId);
    }

    @Override
    public int pauseAllEffects() {
        return engine.media.pollyMedia_pauseAllEffects();
    }

    @Override
    public int resumeEffect(int soundId) {
        return engine.media.pollyMedia_resumeEffect(soundId);
    }

    @Override
    public int resumeAllEffects() {
        return engine.media.pollyMedia_resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int soundId) {
        return engine.media.pollyMedia_getEffectFileDuration(soundId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int soundId) {
        return engine.media.pollyMedia_getCurrentEffectFilePlayPosition(soundId);
    }

    @Override
    public int setCurrentEffectFilePlayPosition(int soundId, int position) {
        return engine.media.pollyMedia_setCurrentEffectFilePlayPosition(soundId, position);
    }

    @Override
    public String dumpState() {
        return engine.dumpState();
    }

    @Override
    public Map<String, Object> getStateMap() {
        return engine.getStateMap();
    }

    @Override
    public void setAudioQuality(int quality){
        engine.media.setAudioQuality(quality);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        engine.enableAudioVolumeIndication(interval, smooth);
    }

    @Override
    public byte[] getAudioData(int reportType, long detailInfo){
        // The report type and detail value go to media's onReportTimer, and its byte array is
        // returned as is.
        return engine.media.onReportTimer(reportType,detailInfo);
    }

    @Override
    public void enableCustomAudioCapture(boolean enabled, int sampleRate, int channelNum) {
        engine.media.enableCustomAudioCapture(enabled, sampleRate, channelNum);
    }

    @Override
    public void sendCustomAudioCapturePcmData(ByteBuffer data, int sizeInByte, double timestamp) {
        engine.media.sendCustomAudioCapturePcmData(data, sizeInByte, timestamp);
    }

    @Override
    public boolean isInChannel() {
        // Channel membership is read from the cross-platform API, not from the service's
        // connectState, so the two come from different sources.
        return MediaCrossPlatformApi.instance().inChannel();
    }
}
