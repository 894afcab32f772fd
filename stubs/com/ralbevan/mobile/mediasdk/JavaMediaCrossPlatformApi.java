package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;

/**
 * Stand-in for the native engine behind MediaCrossPlatformApi (its CppProxy is native). One
 * process-wide instance, handed out by MediaCrossPlatformApi.instance() through the Robolectric
 * shadow in stubs/shadows. It keeps the listeners, the channel state the Java stand-in engine
 * sets, the voice-effect settings and the server-config cache, and answers from that state.
 */
public class JavaMediaCrossPlatformApi extends MediaCrossPlatformApi {
    public static final JavaMediaCrossPlatformApi INSTANCE = new JavaMediaCrossPlatformApi();

    public volatile boolean inChannel;
    public String channelName;
    public long pkChannelTs;
    public String deviceModel;
    public String deviceBrand;
    public String serverConfigDir;
    public final HashMap<Short, String> serverConfig = new HashMap<>();

    public int mixingPitch;
    public int voiceChanger;
    public int voiceEqualizerPreset;
    public int voiceReverbPreset;
    public double voicePitch = 1.0;
    public final HashMap<Integer, Integer> voiceEqualization = new HashMap<>();
    public final HashMap<Integer, Integer> voiceReverb = new HashMap<>();

    public LiveTranscoding liveTranscoding;
    public volatile OnAudioStatsListener audioStatsListener;
    public volatile OnLocalAudioStatsListener localAudioStatsListener;
    public volatile LiveTranscodingCallback liveTranscodingCallback;
    public volatile OnMediaConfigsCallback mediaConfigsCallback;
    public volatile OnMsMicSeatChangeListener micSeatChangeListener;

    @Override
    public boolean inChannel() {
        return inChannel;
    }

    @Override
    public HashMap<Short, String> initializeServerConfigCacheDir(String dir) {
        serverConfigDir = dir;
        return new HashMap<>(serverConfig);
    }

    @Override
    public HashMap<Short, String> renewServerConfigToCache(short key, String value) {
        serverConfig.put(key, value);
        return new HashMap<>(serverConfig);
    }

    @Override
    public int pollysdkSetAudioMixingPitch(int pitch) {
        mixingPitch = pitch;
        return 0;
    }

    @Override
    public int pollysdkSetLocalVoiceChanger(int changer) {
        voiceChanger = changer;
        return 0;
    }

    @Override
    public int pollysdkSetLocalVoiceEqualization(int band, int gain) {
        voiceEqualization.put(band, gain);
        return 0;
    }

    @Override
    public int pollysdkSetLocalVoiceEqualizerPreset(int preset) {
        voiceEqualizerPreset = preset;
        return 0;
    }

    @Override
    public int pollysdkSetLocalVoicePitch(double pitch) {
        voicePitch = pitch;
        return 0;
    }

    @Override
    public int pollysdkSetLocalVoiceReverb(int key, int value) {
        voiceReverb.put(key, value);
        return 0;
    }

    @Override
    public int pollysdkSetLocalVoiceReverbPreset(int preset) {
        voiceReverbPreset = preset;
        return 0;
    }

    @Override
    public void preSetJoinChannelInfo(MediaChannelInfo info) {
        channelName = info.getChannelName();
    }

    @Override
    public void setAndroidDeviceInfo(String model, String brand) {
        deviceModel = model;
        deviceBrand = brand;
    }

    @Override
    public void setAudioStatsListener(OnAudioStatsListener listener) {
        audioStatsListener = listener;
    }

    /** Takes the layout for the next push; the callback hears that it was updated. */
    @Override
    public int setLiveTranscoding(long uid, long sid, LiveTranscoding transcoding) {
        liveTranscoding = transcoding;
        LiveTranscodingCallback callback = liveTranscodingCallback;
        if (callback != null) {
            callback.onLiveTranscodingInfoUpdated();
        }
        return 0;
    }

    @Override
    public void setLiveTranscodingCallback(LiveTranscodingCallback callback) {
        liveTranscodingCallback = callback;
    }

    @Override
    public void setLocalAudioStatsListener(OnLocalAudioStatsListener listener) {
        localAudioStatsListener = listener;
    }

    @Override
    public void setMediaConfigsCallback(OnMediaConfigsCallback callback) {
        mediaConfigsCallback = callback;
    }

    @Override
    public void setMicSeatChangeListener(OnMsMicSeatChangeListener listener) {
        micSeatChangeListener = listener;
    }

    @Override
    public void setPKChannelTs(long ts) {
        pkChannelTs = ts;
    }

    /** A push URL added (running) or removed (idle); a nonzero code fails it. */
    @Override
    public void setRtmpUrlRes(boolean add, String url, int errCode, long sid) {
        LiveTranscodingCallback callback = liveTranscodingCallback;
        if (callback != null) {
            KMediaRtmpStreamErrCode[] codes = KMediaRtmpStreamErrCode.values();
            callback.onLiveTranscodingStateChanged(new KAudioSdkRtmpStreamStateInfo(url,
                    errCode != 0 ? KMediaRtmpStreamState.FAILURE
                            : add ? KMediaRtmpStreamState.RUNNING : KMediaRtmpStreamState.IDLE,
                    codes[Math.max(0, Math.min(errCode, codes.length - 1))]));
        }
    }

    @Override
    public void stopLiveTranscoding() {
        liveTranscoding = null;
    }
}
