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

/**
 * Thin adapter over AudioServiceImpl. Most calls forward to the service or its inner audioEngine
 * unchanged. Voice-changer and mixing-pitch calls go to the MediaCrossPlatformApi singleton
 * instead, so they skip this instance's engine state.
 */
public class AudioEngineWrapper implements AudioEngine {
    public static final String LOG_TAG = Constants.getLogTag(AudioEngineWrapper.class);
    public AudioServiceImpl engine;
    public IAVContext avContext;
    public Context appContext;

    public AudioEngineWrapper(Context context, IAVContext avContext, @NonNull ChannelConfig channelConfig) {
        this.avContext = avContext;
        // Only the application context is kept and passed on, so the engine never holds a
        // reference to the Activity or Service it was created from.
        appContext = context.getApplicationContext();
        engine = new AudioServiceImpl(appContext, this.avContext, channelConfig);
    }

    @Override
    public void setEnableSpeakerphone(boolean isOn) {
        Log.i(LOG_TAG, "setEnableSpeakerphone isOn->" + isOn);
        // While a headset or Bluetooth device is in use, the call is silently ignored. Neither the
        // default route nor the current speaker state changes, and nothing is reported back to the
        // caller.
        if (!engine.audioEngine.isUsingHeadSetOrBlueTooth()) {
            // The default route is updated before the live speaker state, so a later route reset
            // keeps the choice just made.
            engine.audioStateListener.getAudioManager().setDefaultAudioRoutetoSpeakerphone(isOn);
            engine.audioManager.setSpeakerphoneOn(isOn);
        }
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return engine.isSpeakerphoneEnabled();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return engine.audioEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void putAudioConfigs(Map<Integer, Integer> configs) {
        // Merges without taking the map's lock, so it is not atomic with respect to
        // setAudioConfigs. Entries with existing keys are overwritten.
        engine.audioConfigs.putAll(configs);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        // Clear and putAll run under the map's monitor, so another thread synchronizing on
        // audioConfigs never sees the empty intermediate state.
        synchronized (engine.audioConfigs) {
            engine.audioConfigs.clear();
            engine.audioConfigs.putAll(configs);
        }
    }

    @Override
    public void startRecord() {
        engine.audioEngine.startRecord();
    }

    @Override
    public void stopRecord() {
        engine.audioEngine.stopRecord();
    }

    @Override
    public void setClientRole(int role) {
        engine.setClientRole(role);
    }

    @Override
    public void joinChannel(long channelId, boolean isAnchor, int publishType, boolean sendlocalAudio,int scheduleAppid){
        engine.joinChannel(channelId,isAnchor,publishType,sendlocalAudio,scheduleAppid);
    }

    @Override
    public void setRemoteVolume(long uid, int volume) {
        engine.setRemoteVolume(uid, volume);
    }

    @Override
    public int getRole() {
        return engine.role;
    }

    @Override
    public void subscribeUsers(long[] uids) {
        engine.subscribeUsers(uids);
    }

    @Override
    public void setServerIps(long streamId, List<IpInfo> ips) {
        // A null list or a zero stream id is dropped without any error or log.
        if (ips != null && streamId != 0L) {
            engine.setServerIps(streamId, ips);
        }
    }

    @Override
    public void setAppId(int appId) {
        engine.audioEngine.setAppId(appId);
    }

    @Override
    public void setStatId(int statId) {
        engine.audioEngine.setStatId(statId);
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
        engine.audioEngine.stopKaraoke();
    }

    @Override
    public void pauseAudioMixing(){
        engine.audioEngine.pauseKaraoke();
    }

    @Override
    public void resumeAudioMixing(){
        engine.audioEngine.resumeKaraoke();
    }

    @Override
    public void adjustAudioMixingVolume(int playoutVolume){
        engine.audioEngine.setKaraokeVolume(playoutVolume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int playoutVolume){
        engine.audioEngine.setKaraokePlayoutVolume(playoutVolume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int publishVolume){
        engine.audioEngine.setKaraokeMixsendVolume(publishVolume);
    }

    @Override
    public int getAudioMixingPlayoutVolume(){
        return engine.audioEngine.getKaraokePlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration(){
        return engine.audioEngine.getKaraokeFileDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition(){
        return engine.audioEngine.getKaraokeCurrentPlayPosition();
    }

    @Override
    public int setAudioMixingPosition(int pos){
        return engine.audioEngine.setKaraokeCurrentPlayPosition(pos);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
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
        return engine.audioEngine.isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean isUseCallMode) {
        // Once callModeLocked is set on the channel config, this call has no effect.
        if (!engine.channelConfig.callModeLocked) {
            engine.audioEngine.setIsUseCallMode(isUseCallMode);
        }
    }

    @Override
    public void setAudioCallMode(boolean openEarPhone) {
        // The flag is set before anything else, so it is recorded even if the engine calls below
        // do nothing.
        engine.channelConfig.audioCallModeSet = true;

        // The return value is ignored. The call is made only for whatever side effect
        // isEngineReady has.
        engine.isEngineReady();

        // The same flag drives both earphone support and communication mode, so the two are always
        // set together here.
        engine.audioEngine.setEarPhoneSupport(openEarPhone);
        engine.audioEngine.setUseCommunicationMode(openEarPhone);
    }

    @Override
    public void adjustRecordingSignalVolume(int volume){
        // clamp to 0..200
        int min = Math.min(200, Math.max(0, volume));
        engine.audioEngine.setMicVolume(min);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume){
        // clamp to 0..200
        int min = Math.min(200, Math.max(0, volume));
        engine.audioEngine.setVolLevel(min);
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
    public void initEngine() {
        engine.initEngine();
    }

    @Override
    public void releaseEngine() {
        engine.releaseEngine();
    }

    @Override
    public boolean isEngineReady() {
        return engine.isEngineReady();
    }

    @Override
    public boolean addListener(ChannelInfo3 listener) {
        return engine.addListener(listener);
    }

    @Override
    public void setRtcListener(ChannelInfo2 listener) {
        engine.setRtcListener(listener);
    }

    @Override
    public void leaveChannel() {
        engine.leaveChannel();
    }

    @Override
    public void disposeEngine() {
        engine.disposeEngine();
    }

    @Override
    public void sendMediaSideInfo(ByteBuffer buffer) {
        engine.audioEngine.sendMediaSideInfo(buffer);
    }

    @Override
    public void setMediaSideCallback(BigoMediaSideCallback callback) {
        engine.setMediaSideCallback(callback);
    }

    @Override
    public void setMetadataCallback(OnMetadataCallback callback) {
        engine.setMetadataCallback(callback);
    }

    @Override
    public void setCustomListener(AudioStateListener customAudioStateListener) {
        engine.setCustomListener(customAudioStateListener);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        engine.audioEngine.pollyMedia_enableInEarMonitoring(enabled);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        engine.audioEngine.pollyMedia_setInEarMonitoringVolume(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int min, int max) {
        engine.audioEngine.pollyMedia_setInEarMonitoringVolumeRange(min, max);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        // A null observer installs a null listener, which unregisters any previous one. This
        // always returns 0, whatever the engine does.
        AudioServiceImpl.AudioFrameAdapter adapter = null;
        if (observer != null) {
            // The adapter is an inner class of the service instance, so it is bound to this
            // engine.
            adapter = engine.new AudioFrameAdapter(observer);
        }
        engine.audioEngine.setAudioFrameListener(adapter);
        return 0;
    }

    @Override
    public int registerNativeAudioFrameObserver(long observer) {
        // Unlike the Java observer, the native handle and its result code are passed straight
        // through.
        return engine.audioEngine.setNativeAudioFrameListener(observer);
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
        return engine.audioEngine.pollyMedia_getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double volume) {
        return engine.audioEngine.pollyMedia_setEffectsVolume(volume);
    }

    @Override
    public int setVolumeOfEffect(int soundId, double volume) {
        return engine.audioEngine.pollyMedia_setVolumeOfEffect(soundId, volume);
    }

    @Override
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan,
                          double gain, boolean publish, boolean local) {
        // Effects are prepared before every play, so a play does not depend on an earlier preload
        // call.
        engine.prepareEffects();
        return engine.audioEngine.pollyMedia_playEffect(soundId, filePath, loopCount, pitch, pan, gain,
                publish, local);
    }

    @Override
    public int stopEffect(int soundId) {
        return engine.audioEngine.pollyMedia_stopEffect(soundId);
    }

    @Override
    public int stopAllEffects() {
        return engine.audioEngine.pollyMedia_stopAllEffects();
    }

    @Override
    public int preloadEffect(int soundId, String filePath) {
        // Preloading prepares effects the same way as playEffect.
        engine.prepareEffects();
        return engine.audioEngine.pollyMedia_preloadEffect(soundId, filePath);
    }

    @Override
    public int unloadEffect(int soundId) {
        return engine.audioEngine.pollyMedia_unloadEffect(soundId);
    }

    @Override
    public int pauseEffect(int soundId) {
        return engine.audioEngine.pollyMedia_pauseEffect(soundId);
    }

    @Override
    public int pauseAllEffects() {
        return engine.audioEngine.pollyMedia_pauseAllEffects();
    }

    @Override
    public int resumeEffect(int soundId) {
        return engine.audioEngine.pollyMedia_resumeEffect(soundId);
    }

    @Override
    public int resumeAllEffects() {
        return engine.audioEngine.pollyMedia_resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int soundId) {
        return engine.audioEngine.pollyMedia_getEffectFileDuration(soundId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int soundId) {
        return engine.audioEngine.pollyMedia_getCurrentEffectFilePlayPosition(soundId);
    }

    @Override
    public int setCurrentEffectFilePlayPosition(int soundId, int position) {
        return engine.audioEngine.pollyMedia_setCurrentEffectFilePlayPosition(soundId, position);
    }

    @Override
    public String getVersion() {
        return engine.getVersion();
    }

    @Override
    public Map<String, Object> getStats() {
        return engine.getStats();
    }

    @Override
    public void setAudioQuality(int quality){
        engine.audioEngine.setAudioQuality(quality);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        engine.enableAudioVolumeIndication(interval, smooth);
    }

    @Override
    public byte[] buildReportPacket(int reportType, long detailInfo){
        // Builds the report bytes on demand through the engine's report-timer routine.
        return engine.audioEngine.onReportTimer(reportType,detailInfo);
    }

    @Override
    public void enableCustomAudioCapture(boolean enabled, int sampleRate, int channelNum) {
        engine.audioEngine.enableCustomAudioCapture(enabled, sampleRate, channelNum);
    }

    @Override
    public void sendCustomAudioCapturePcmData(ByteBuffer data, int sizeInByte, double timestamp) {
        engine.audioEngine.sendCustomAudioCapturePcmData(data, sizeInByte, timestamp);
    }

    @Override
    public boolean isInChannel() {
        // Reads channel membership from the MediaCrossPlatformApi singleton rather than from this
        // instance.
        return MediaCrossPlatformApi.instance().inChannel();
    }
}
