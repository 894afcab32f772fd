package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.ralbevan.mobile.videosdk.AestronOrientation;
import com.ralbevan.mobile.videosdk.AestronVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.IUpLoadLogCallBack;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.impl.callback.JoinChannelCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnChannelUsersCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnSetPriorityUidListCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnUserInfoListNotifyCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnUserInfoNotifyCallbackWrapper;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.WatermarkOptions;
import sg.bigo.opensdk.rtm.TestEnv;
import sg.bigo.opensdk.utils.Log;

import app.audio.AudioEngine;
import app.audio.ChannelConfig;
import app.audio.VideoApi;
import app.context.AppContextHolder;
import app.data.MainThreadHandler;
import app.device.DeviceIdUtils;
import app.event.UserEvent;
import app.lbs.link2.LbsLinkManager;
import app.log.LogUtil;
import app.log.XlogWriter;
import sg.bigo.opensdk.log.TraceLogUploader;
import stats.common.core.trace.TraceLogUtils;
import app.settings.AvConfigUpdateListener;
import app.settings.task.OpenEventTask;

/**
 * The engine behind IAVEngine: builds the modules into an AVContext and hands each call on to the
 * module that carries it, reporting the UserEvent that StatisticsManager reads for the call.
 */
public class AVEngineProxy extends IAVEngine {
    private static final String TAG = Constants.getLogTag(AVEngineProxy.class);
    private static final String SDK_VERSION = "1.7.1.1";

    private final AVContext mAVContext;
    /**
     * The thread the app's callbacks (join, user info, channel users) are handed to.
     */
    private final Handler mCallbackHandler;
    private final AvConfigUpdateListener mConfigUpdateListener;
    private LiveTranscoding mLastTranscoding;

    /**
     * Keeps the application context for the SDK's static helpers and starts the log writer. Runs
     * on every create, so each step is safe to repeat.
     */
    public static void preload(Context appContext, boolean useSo) {
        AppContextHolder.setContext(appContext);
        XlogWriter.getInstance();
        LogUtil.info(TAG, "preload, useSo: " + useSo);
    }

    /**
     * @param flag always false; kept for the create call
     * @param appV the app id string
     * @param callbackLooper where engine callbacks run; null means the main looper
     * @param env a test environment (the LBS address to use), or null
     */
    public AVEngineProxy(Context appContext, boolean flag, String appV, @Nullable Looper callbackLooper,
                         IAVEngineCallback callback, @Nullable TestEnv env) {
        Looper looper = callbackLooper != null ? callbackLooper : Looper.getMainLooper();
        mCallbackHandler = new Handler(looper);
        if (env != null) {
            LbsLinkManager.Companion.setTestEnv(env);
        }
        ChannelConfig channelConfig = new ChannelConfig();
        AVContext ctx = new AVContext(appContext, new DeveloperInfo(appV), channelConfig);
        mAVContext = ctx;
        AVEngineFactory factory = new AVEngineFactory(appContext, ctx);
        ctx.setFactory(factory);
        ctx.setAVEngineCallback(new AVEngineCallbackWrapper(ctx, looper));
        // Build order: each module may read the ones set before it while it is built.
        ctx.setStatisticsManager(factory.createStatisticsManager());
        ctx.setClientConfig(factory.createClientConfig());
        ctx.setApolloConfig(factory.createApolloConfig());
        if (env != null) {
            ctx.getApolloConfig().setTestEnv(env.isTestEnv());
        }
        ctx.setLbs(factory.createLbs());
        ctx.setNetworkManager(factory.createNetworkStatusManager());
        ctx.setTokenManager(factory.createTokenManager());
        ctx.setUserAccountManager(factory.createUserAccountManager());
        ctx.setAudioService(factory.createAudioService(channelConfig));
        // bound before any guarded media call, as AudioServiceImpl.setAudioCallMode does
        ctx.getAudioService().bindService();
        ctx.setVideoService(factory.createVideoService(channelConfig));
        ctx.setChannelManager((IChannelManagerEx) factory.createChannelManager(channelConfig));
        if (ctx.getChannelManager() != null) {
            ctx.setUserMicConnector(factory.createUserMicConnector());
        }
        ctx.setAudioManager(factory.createAudioManager());
        ctx.setVideoManager(factory.createVideoManager());
        ctx.setAudioMixManager(factory.createAudioMixManager());
        ctx.setAudioEffectManager(factory.createAudioEffectManager());
        ctx.setDebugger(factory.createDebugger());
        ctx.setLogUpLoader(factory.createTraceLogUploader());

        mConfigUpdateListener = new AvConfigUpdateListener(ctx);
        ctx.getApolloConfig().registerListener(mConfigUpdateListener);
        addCallback(callback);
        // Reports the engine's start (with the log switch) to the statistics.
        MainThreadHandler.getInstance().post(new OpenEventTask(ctx));
        LogUtil.info(TAG, "AVEngineProxy created, appId: " + appV);
    }

    /**
     * The engine's modules, for code of this package (the example sets the stats report URL).
     */
    AVContext getAVContext() {
        return mAVContext;
    }

    private AudioEngine audio() {
        return mAVContext.getAudioService();
    }

    private VideoApi video() {
        return mAVContext.getVideoService();
    }

    private TraceLogUploader logUploader() {
        return mAVContext.getLogUpLoader();
    }

    private IChannelManagerEx channel() {
        return mAVContext.getChannelManager();
    }

    /** The channel manager, for the room privacy and kick calls that IAVEngine doesn't carry. */
    public IChannelManagerEx getChannelManager() {
        return channel();
    }

    private void report(UserEvent event) {
        mAVContext.getStatisticsManager().notifyEvent(event);
    }

    /** Reports a call's UserEvent whose one parameter is the switch "enable", as a byte. */
    private void reportEnable(int type, boolean enable) {
        UserEvent event = new UserEvent(type);
        event.put("enable", toByte(enable));
        report(event);
    }

    private static byte toByte(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    @Override
    public void addCallback(IAVEngineCallback callback) {
        mAVContext.addHandler(callback);
    }

    @Override
    public void removeCallback(IAVEngineCallback callback) {
        mAVContext.removeHandler(callback);
    }

    // ---- user accounts

    @Override
    public void registerLocalUserAccount(@NonNull String acc, OnUserInfoNotifyCallback callback) {
        mAVContext.getUserAccountManager().registerLocalUserAccount(acc,
                new OnUserInfoNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void getUserInfoByUserAccount(@NonNull String acc, OnUserInfoNotifyCallback callback) {
        mAVContext.getUserAccountManager().getUserInfoByUserAccount(acc,
                new OnUserInfoNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void getUserInfoByUid(long uid, OnUserInfoNotifyCallback callback) {
        mAVContext.getUserAccountManager().getUserInfoByUid(uid,
                new OnUserInfoNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void getUserInfoListByUids(long resId, List<Long> uids, OnUserInfoListNotifyCallback callback) {
        mAVContext.getUserAccountManager().getUserInfoListByUids(resId, uids,
                new OnUserInfoListNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    // ---- channel

    @Override
    public void setChannelProfile(int profile) {
        channel().setChannelProfile(profile);
    }

    @Override
    public void setChannelMode(int mode) {
        UserEvent event = new UserEvent(69);
        event.put("profile", (byte) mode);
        report(event);
        channel().setChannelMode(mode);
    }

    @Override
    public void setClientRole(int role) {
        UserEvent event = new UserEvent(20);
        event.put("role", role);
        event.put("isInChannel", toByte(mAVContext.getMediaSdkState().sid != 0));
        report(event);
        channel().setClientRole(role);
    }

    @Override
    public void joinChannel(String channalId, String token, long uid, String extra, @NonNull JoinChannelCallback callback) {
        UserEvent event = new UserEvent(52);
        event.put("uid", uid);
        event.put("channelName", channalId == null ? "" : channalId);
        report(event);
        channel().joinChannel(channalId, extra, uid, token,
                new JoinChannelCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void joinChannelWithUserAccount(String channalId, String token, String userAccount, String extra,
                                           @NonNull JoinChannelCallback callback) {
        UserEvent event = new UserEvent(53);
        event.put("channelName", channalId == null ? "" : channalId);
        event.put("userAccount", userAccount == null ? "" : userAccount);
        report(event);
        channel().joinChannelWithUserAccount(channalId, token, userAccount, extra,
                new JoinChannelCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void leaveChannel() {
        report(new UserEvent(25));
        channel().leaveChannel();
    }

    @Override
    public void joinPKChannel(String channalId, String token, long optionalUid, @NonNull JoinChannelCallback callback) {
        channel().joinPKChannel(channalId, String.valueOf(optionalUid), token,
                mAVContext.getDeveloperInfo().getAppidInt(),
                new JoinChannelCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void leavePKChannel() {
        report(new UserEvent(47));
        channel().leavePKChannel();
    }

    @Override
    public void preConnectLink() {
        channel().preConnectLbs();
    }

    @Override
    public int getConnectionState() {
        return channel().getConnectionState();
    }

    @Override
    public void renewToken(String token) {
        channel().renewToken(token, false, (int) mAVContext.getMediaSdkState().uid);
    }

    @Override
    public void queryChannelUsers(int thumbWidth, @NonNull OnChannelUsersCallback callback) {
        channel().queryChannelUsers(thumbWidth, new OnChannelUsersCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void setChannelPriorityUids(String channelName, String token, long optionalInfo, List<Long> uids,
                                       @NonNull OnSetPriorityUidListCallback callback) {
        channel().setChannelPriorityUids(channelName, token, optionalInfo, uids,
                new OnSetPriorityUidListCallbackWrapper(callback, mCallbackHandler));
    }

    // ---- transcoding and RTMP push

    private UserEvent transcodingEvent(int type, LiveTranscoding transcoding) {
        UserEvent event = new UserEvent(type);
        if (transcoding != null) {
            event.put("width", (short) transcoding.width);
            event.put("height", (short) transcoding.height);
            event.put("bitRate", (short) transcoding.videoBitrate);
            event.put("frameRate", (short) transcoding.videoFramerate);
            event.put("gop", (byte) transcoding.videoGop);
            event.put("users", transcoding.getUsersJsonArrayStr());
        }
        return event;
    }

    @Override
    public int setLiveTranscoding(LiveTranscoding transcoding) {
        mLastTranscoding = transcoding;
        report(transcodingEvent(1, transcoding));
        return channel().setLiveTranscoding(transcoding);
    }

    @Override
    public int stopLiveTranscoding() {
        report(transcodingEvent(30, mLastTranscoding));
        mLastTranscoding = null;
        channel().stopLiveTranscoding();
        return 0;
    }

    @Override
    public int addPublishStreamUrl(String url) {
        UserEvent event = new UserEvent(2);
        event.put("url", url == null ? "" : url);
        report(event);
        return channel().addPublishStreamUrl(url);
    }

    @Override
    public int removePublishStreamUrl(String url) {
        UserEvent event = new UserEvent(3);
        event.put("url", url == null ? "" : url);
        report(event);
        return channel().removePublishStreamUrl(url);
    }

    // ---- media side info and metadata (they travel on the same side channel)

    @Override
    public void setMediaSideFlags(boolean audioEnabled, boolean videoEnabled, int totalSize) {
        UserEvent event = new UserEvent(45);
        event.put("start", audioEnabled || videoEnabled);
        event.put("onlyAudioPublish", audioEnabled && !videoEnabled);
        event.put("seiSendType", totalSize);
        report(event);
        mAVContext.getVideoManager().setMediaSideFlags(audioEnabled, videoEnabled, totalSize);
    }

    @Override
    public void sendMediaSideInfo(ByteBuffer data) {
        mAVContext.getVideoManager().sendMediaSideInfo(data);
    }

    @Override
    public void setBigoMediaSideCallback(BigoMediaSideCallback bigoMediaSideCallback) {
        mAVContext.getVideoManager().setBigoMediaSideCallback(bigoMediaSideCallback);
    }

    @Override
    public void sendMetadata(ByteBuffer data) {
        mAVContext.getVideoManager().sendMetadata(data);
    }

    @Override
    public void setMetadataObserver(OnMetadataCallback callback) {
        mAVContext.getVideoManager().setMetadataObserver(callback);
    }

    // ---- audio

    @Override
    public void enableLocalAudio(boolean enabled) {
        UserEvent event = new UserEvent(7);
        event.put("enabled", enabled);
        report(event);
        mAVContext.getAudioManager().enableLocalAudio(enabled);
    }

    @Override
    public void adjustRecordingSignalVolume(int volume) {
        mAVContext.getAudioManager().adjustRecordingSignalVolume(volume);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        UserEvent event = new UserEvent(6);
        event.put("volume", volume);
        report(event);
        mAVContext.getAudioManager().adjustPlaybackSignalVolume(volume);
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        UserEvent event = new UserEvent(8);
        event.put("muted", mute);
        report(event);
        mAVContext.getAudioManager().muteLocalAudioStream(mute);
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        mAVContext.getAudioManager().muteRemoteAudioStream(uid, mute);
        return 0;
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean muted) {
        mAVContext.getAudioManager().muteAllRemoteAudioStreams(muted);
        return 0;
    }

    @Override
    public int setAudioProfile(int profile, int scenario) {
        return mAVContext.getAudioManager().setAudioProfile(profile, scenario);
    }

    @Override
    public boolean isUseCommunicationMode() {
        return mAVContext.getAudioManager().isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean enableUserCall) {
        mAVContext.getAudioManager().setUserCallMode(enableUserCall);
    }

    @Override
    public void setAudioCallMode(boolean enableCallMode) {
        mAVContext.getAudioManager().setAudioCallMode(enableCallMode);
    }

    @Override
    public void setEnableSpeakerphone(boolean enable) {
        reportEnable(0, enable);
        mAVContext.getAudioManager().setEnableSpeakerphone(enable);
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return mAVContext.getAudioManager().isSpeakerphoneEnabled();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean flag) {
        return mAVContext.getAudioManager().setDefaultAudioRoutetoSpeakerphone(flag);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enable) {
        reportEnable(71, enable);
        mAVContext.getAudioManager().enableLocalAudioPlayer(enable);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        reportEnable(46, enabled);
        mAVContext.getAudioManager().enableInEarMonitoring(enabled);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        mAVContext.getAudioManager().setInEarMonitoringVolume(volume);
    }

    @Override
    public int registerNativeAudioFrameObserver(long nativeObserverHandle) {
        return mAVContext.getAudioManager().registerNativeAudioFrameObserver(nativeObserverHandle);
    }

    @Override
    public int setLocalVoiceChanger(int changerType) {
        return mAVContext.getAudioManager().setLocalVoiceChanger(changerType);
    }

    @Override
    public int setLocalVoiceReverbPreset(int reverbType) {
        return mAVContext.getAudioManager().setLocalVoiceReverbPreset(reverbType);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        mAVContext.getAudioManager().enableAudioVolumeIndication(interval, smooth);
    }

    @Override
    public void setCustomAudioCapture(boolean enable, int sampleRate, int channel) {
        reportEnable(59, enable);
        mAVContext.getAudioManager().setCustomAudioCapture(enable, sampleRate, channel);
    }

    @Override
    public void sendCustomAudioCapturePcmData(ByteBuffer data, int length, double timeStamp) {
        mAVContext.getAudioManager().sendCustomAudioCapturePcmData(data, length, timeStamp);
    }

    // ---- audio mixing

    @Override
    public void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        UserEvent event = new UserEvent(37);
        event.put("filePath", filePath == null ? "" : filePath);
        event.put("loopback", loopback);
        event.put("replace", replace);
        event.put("cycle", String.valueOf(cycle));
        report(event);
        mAVContext.getAudioMixManager().startAudioMixing(filePath, loopback, replace, cycle);
    }

    @Override
    public void stopAudioMixing() {
        report(new UserEvent(38));
        mAVContext.getAudioMixManager().stopAudioMixing();
    }

    @Override
    public void pauseAudioMixing() {
        report(new UserEvent(39));
        mAVContext.getAudioMixManager().pauseAudioMixing();
    }

    @Override
    public void resumeAudioMixing() {
        report(new UserEvent(40));
        mAVContext.getAudioMixManager().resumeAudioMixing();
    }

    @Override
    public void adjustAudioMixingVolume(int volume) {
        mAVContext.getAudioMixManager().adjustAudioMixingVolume(volume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int volume) {
        mAVContext.getAudioMixManager().adjustAudioMixingPlayoutVolume(volume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int volume) {
        mAVContext.getAudioMixManager().adjustAudioMixingPublishVolume(volume);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return mAVContext.getAudioMixManager().getAudioMixingPlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration() {
        return mAVContext.getAudioMixManager().getAudioMixingDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return mAVContext.getAudioMixManager().getAudioMixingCurrentPosition();
    }

    @Override
    public int setAudioMixingPosition(int pos) {
        return mAVContext.getAudioMixManager().setAudioMixingPosition(pos);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        return mAVContext.getAudioMixManager().setAudioMixingPitch(pitch);
    }

    // ---- sound effects

    @Override
    public double getEffectsVolume() {
        return mAVContext.getAudioEffectManager().getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double volume) {
        return mAVContext.getAudioEffectManager().setEffectsVolume(volume);
    }

    @Override
    public int setVolumeOfEffect(int soundId, double volume) {
        return mAVContext.getAudioEffectManager().setVolumeOfEffect(soundId, volume);
    }

    @Override
    public int playEffect(int soundId, String filePath, int loopcount, double pitch, double pan, double gain,
                          boolean publish, boolean loopback) {
        return mAVContext.getAudioEffectManager().playEffect(soundId, filePath, loopcount, pitch, pan, gain,
                publish, loopback);
    }

    @Override
    public int stopEffect(int soundId) {
        return mAVContext.getAudioEffectManager().stopEffect(soundId);
    }

    @Override
    public int stopAllEffects() {
        return mAVContext.getAudioEffectManager().stopAllEffects();
    }

    @Override
    public int preloadEffect(int soundId, String path) {
        return mAVContext.getAudioEffectManager().preloadEffect(soundId, path);
    }

    @Override
    public int unloadEffect(int soundId) {
        return mAVContext.getAudioEffectManager().unloadEffect(soundId);
    }

    @Override
    public int pauseEffect(int soundId) {
        return mAVContext.getAudioEffectManager().pauseEffect(soundId);
    }

    @Override
    public int pauseAllEffects() {
        return mAVContext.getAudioEffectManager().pauseAllEffects();
    }

    @Override
    public int resumeEffect(int soundId) {
        return mAVContext.getAudioEffectManager().resumeEffect(soundId);
    }

    @Override
    public int resumeAllEffects() {
        return mAVContext.getAudioEffectManager().resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int soundId) {
        return mAVContext.getAudioEffectManager().getEffectFileDuration(soundId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int soundId) {
        return mAVContext.getAudioEffectManager().getCurrentEffectFilePlayPosition(soundId);
    }

    @Override
    public int setCurrentEffectFilePlayPosition(int soundId, int pos) {
        return mAVContext.getAudioEffectManager().setCurrentEffectFilePlayPosition(soundId, pos);
    }

    // ---- video: views and preview

    @Override
    public void attachRendererView(BigoRendererView remoteView) {
        UserEvent event = new UserEvent(11);
        event.put("viewHashCode", remoteView == null ? 0 : remoteView.hashCode());
        event.put("viewWidth", remoteView == null ? 0 : remoteView.getWidth());
        event.put("viewHeight", remoteView == null ? 0 : remoteView.getHeight());
        report(event);
        mAVContext.getVideoManager().attachRendererView(remoteView);
    }

    @Override
    public void setupLocalVideo(@NonNull VideoCanvas canvas) {
        mAVContext.getVideoManager().setupLocalVideo(canvas);
    }

    @Override
    public void setupRemoteVideo(@NonNull VideoCanvas canvas) {
        mAVContext.getVideoManager().setupRemoteVideo(canvas);
    }

    private void reportViewSetup(BigoVideoCanvas canvas, boolean isLocal) {
        GLSurfaceView view = canvas == null ? null : canvas.view;
        UserEvent event = new UserEvent(33);
        event.put("isLocal", isLocal);
        event.put("isMultiView", canvas != null && canvas.isMultiView);
        event.put("viewRenderMode", canvas == null ? 0 : canvas.renderMode);
        event.put("viewIsNull", view == null ? 1 : 0);
        event.put("viewHashCode", view == null ? 0 : view.hashCode());
        report(event);
    }

    @Override
    public void setupLocalView(BigoVideoCanvas bigoVideoCanvas) {
        reportViewSetup(bigoVideoCanvas, true);
        if (bigoVideoCanvas != null) {
            mAVContext.getVideoManager().setupLocalView(bigoVideoCanvas);
        }
    }

    @Override
    public void setupRemoteView(BigoVideoCanvas canvas) {
        reportViewSetup(canvas, false);
        if (canvas != null) {
            mAVContext.getVideoManager().setupRemoteView(canvas);
        }
    }

    @Override
    public void startPreview() {
        report(new UserEvent(56));
        mAVContext.getVideoManager().startPreview();
    }

    @Override
    public void stopPreview() {
        report(new UserEvent(57));
        mAVContext.getVideoManager().stopPreview();
    }

    @Override
    public void setLocalRenderMode(int renderMode) {
        mAVContext.getVideoManager().setLocalRenderMode(renderMode);
    }

    @Override
    public void setLocalVideoMirrorMode(int mode) {
        mAVContext.getVideoManager().setLocalVideoMirrorMode(mode);
    }

    @Override
    public void setVideoCaptureOrientation(AestronOrientation rotation) {
        UserEvent event = new UserEvent(49);
        event.put("degree", rotation == null ? 0 : rotation.ordinal() * 90);
        report(event);
        mAVContext.getVideoManager().setVideoCaptureOrientation(rotation);
    }

    @Override
    public void enableLocalVideo(boolean enabled) {
        mAVContext.getVideoManager().enableLocalVideo(enabled);
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        mAVContext.getVideoManager().muteLocalVideoStream(mute);
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        mAVContext.getVideoManager().muteRemoteVideoStream(uid, mute);
        return 0;
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean mute) {
        mAVContext.getVideoManager().muteAllRemoteVideoStreams(mute);
        return 0;
    }

    @Override
    public void switchCamera() {
        mAVContext.getVideoManager().switchCamera();
        UserEvent event = new UserEvent(28);
        event.put("frontCamera", toByte(video().isFrontCamera()));
        report(event);
    }

    @Override
    public boolean isCameraTorchSupported() {
        return mAVContext.getVideoManager().isCameraTorchSupported();
    }

    @Override
    public void setCameraTorchOn(boolean isTorchOn) {
        mAVContext.getVideoManager().setCameraTorchOn(isTorchOn);
    }

    @Override
    public void clearRenderView() {
        mAVContext.getVideoManager().clearRenderView();
    }

    @Override
    public boolean snapshot(int scaleMode, OutputStream output) {
        return mAVContext.getVideoManager().snapshot(scaleMode, output);
    }

    @Override
    public void clearFirstVideoFrameFlag(long uid) {
        UserEvent event = new UserEvent(55);
        event.put("uid", uid);
        report(event);
        mAVContext.getVideoManager().clearFirstVideoFrameFlag(uid);
    }

    /**
     * With this on, muting a remote user's video clears that user's first-frame flag, so the
     * first-frame callback comes again when the video is back.
     */
    @Override
    public void enableFirstVideoFrameForMute(boolean enabled) {
        reportEnable(72, enabled);
        mAVContext.getVideoManager().enableFirstVideoFrameForMute(enabled);
    }

    // ---- video: encoder, custom capture, watermark

    @Override
    public void setAllVideoMaxEncodeParams(int videowidth, int videoheight) {
        // The two values are a MaxResolutionTypes code and a frame rate.
        UserEvent event = new UserEvent(36);
        event.put("maxType", videowidth);
        event.put("maxFrameRate", videoheight);
        report(event);
        mAVContext.getVideoManager().setAllVideoMaxEncodeParams(videowidth, videoheight);
    }

    /**
     * The preset's size picks the resolution type; mode is the frame rate.
     */
    @Override
    public void setVideoEncoderConfiguration(AVEngineConstant.VideoEncoderConfiguration configuration, int mode) {
        UserEvent event = new UserEvent(70);
        event.put("width", (short) configuration.width);
        event.put("height", (short) configuration.height);
        event.put("codeRate", configuration.codeRate);
        event.put("frameRate", (byte) mode);
        report(event);
        mAVContext.getVideoManager().setVideoEncoderConfiguration(configuration, mode);
    }

    @Override
    public void enableCustomVideoCapture(boolean enable) {
        UserEvent event = new UserEvent(4);
        event.put("enable", enable);
        report(event);
        mAVContext.getVideoManager().enableCustomVideoCapture(enable);
    }

    @Override
    public void setCustomVideoCapture(boolean enable) {
        reportEnable(58, enable);
        mAVContext.getVideoManager().setCustomVideoCapture(enable);
    }

    @Override
    public void sendCustomVideoCaptureTextureData(int textureId, int width, int height, int rotation, boolean mirror,
                                                  double timeStamp) {
        mAVContext.getVideoManager().sendCustomVideoCaptureTextureData(textureId, width, height, rotation, mirror, timeStamp);
    }

    @Override
    public int sendCustomVideoCaptureRawData(ByteBuffer video_rawbuffer, int bufferLen, AestronVideoFrameParam param,
                                             double timeStamp) {
        return mAVContext.getVideoManager().sendCustomVideoCaptureRawData(video_rawbuffer, bufferLen, param, timeStamp);
    }

    @Override
    public int setVideoWatermark(WatermarkOptions options) {
        UserEvent event = new UserEvent(50);
        if (options != null) {
            event.put("x", options.x);
            event.put("y", options.y);
            event.put("w", options.width);
            event.put("h", options.height);
        }
        report(event);
        return mAVContext.getVideoManager().setVideoWatermark(options);
    }

    // ---- beauty

    @Override
    public void enableBeautyMode(boolean enable) {
        mAVContext.getVideoManager().enableBeautyMode(enable);
    }

    @Override
    public boolean isSuggestBeautyTypeEnable(int type) {
        return mAVContext.getVideoManager().isSuggestBeautyTypeEnable(type);
    }

    @Override
    public void setBeautifySmoothSkin(int base) {
        UserEvent event = new UserEvent(16);
        event.put("level", base);
        report(event);
        mAVContext.getVideoManager().setBeautifyStrength(base);
    }

    @Override
    public void setBeautifyWhiteSkin(String filePath, int base) {
        UserEvent event = new UserEvent(17);
        event.put("level", base);
        event.put("path", filePath == null ? "" : filePath);
        report(event);
        mAVContext.getVideoManager().setBeautifySkinWhite(filePath, base);
    }

    @Override
    public void setBeautifyFilter(String filterPath, int friLevel) {
        mAVContext.getVideoManager().setBeautifyFilter(filterPath, friLevel);
    }

    @Override
    public void enableVenusEngine(String authorization) {
        mAVContext.getVideoManager().enableVenusEngine(authorization);
    }

    @Override
    public void setBeautifyBigEye(int base) {
        UserEvent event = new UserEvent(18);
        event.put("level", base);
        report(event);
        mAVContext.getVideoManager().setBeautifyBigEye(base);
    }

    @Override
    public void setBeautifyThinFace(int base) {
        UserEvent event = new UserEvent(19);
        event.put("level", base);
        report(event);
        mAVContext.getVideoManager().setBeautifyThinFace(base);
    }

    @Override
    public void setSticker(String stickerPath) {
        mAVContext.getVideoManager().setSticker(stickerPath);
    }

    @Override
    public void getFaceNum() {
        mAVContext.getVideoManager().getFaceNum();
    }

    @Override
    public void switchVideoMode(boolean isVideoMode) {
        if (isVideoMode) {
            mAVContext.getVideoManager().enableVideo();
        } else {
            mAVContext.getVideoManager().disableVideo();
        }
    }

    @Override
    public void releaseBeautyResource() {
        mAVContext.getVideoManager().releaseBeautyResource();
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback listener) {
        mAVContext.getVideoManager().setDrawFrameCallback(listener);
    }

    @Override
    public void onDrawFrame(byte[] y, int sizeY, int sizeU, int sizeV, int width) {
        mAVContext.getVideoManager().onDrawFrame(y, sizeY + sizeU + sizeV, width, sizeY / Math.max(width, 1), 0);
    }

    // ---- app config, debug, logs

    @Override
    public void setAppConfig(AppConfig appConfig) {
        mAVContext.getClientConfig().setAppConfig(appConfig);
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public void enableDebug(boolean enable) {
        mAVContext.getDebugger().enableDebug(enable);
    }

    @Override
    public void setLogger(Log.ILog iLog) {
        mAVContext.getDebugger().setLogger(iLog);
    }

    @Override
    public Log.ILog getLogger() {
        return mAVContext.getDebugger().getLoger();
    }

    @Override
    public String printDebugInfo() {
        return mAVContext.getDebugger().printDebugInfo();
    }

    @Override
    public Map<String, Object> getDebugInfo() {
        return mAVContext.getDebugger().getDebugInfo();
    }

    @Override
    public IDeveloperMock getDeveloperMock() {
        return mAVContext.getDebugger().getDeveloperMock();
    }

    @Override
    public void enableUploadLog(boolean enable) {
        LogUtil.info(TAG, "enableUploadLog: " + enable);
        logUploader().setAutoUploadEnabled(enable);
        logUploader().startQueryUploadLoop();
    }

    /**
     * Uploads today's log files; the result reaches the callback on the callback thread.
     */
    @Override
    public void uploadLog(IUpLoadLogCallBack callBack) {
        logUploader().uploadXlog(code -> {
            UserEvent event = new UserEvent(48);
            event.put("uuid", DeviceIdUtils.getDeviceId(mAVContext.getContext()));
            event.put("result_code", code);
            report(event);
            if (callBack != null) {
                mCallbackHandler.post(() -> callBack.onCompletion(code));
            }
        }, TraceLogUtils.getDefaultDates(1), 2);
    }

    /**
     * Leaves the channel, then stops what runs on its own (the network receiver, the token timers,
     * the log query loop, the config listener) and releases the audio and video services.
     */
    @Override
    public void release() {
        LogUtil.info(TAG, "release");
        if (channel() != null) {
            channel().leaveChannel();
        }
        mAVContext.getNetworkManager().unRegisterNetworkReceiver();
        mAVContext.getTokenManager().stopCheckTask();
        logUploader().setAutoUploadEnabled(false);
        mAVContext.getApolloConfig().unRegisterListener(mConfigUpdateListener);
        mAVContext.getApolloConfig().release();
        audio().unprepare();
        video().unprepare();
        mAVContext.release();
    }
}
