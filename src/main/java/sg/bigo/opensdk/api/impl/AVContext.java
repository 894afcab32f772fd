/*
 * Acts as the shared registry that every module is built against. The constructor fixes the
 * context, the developer info and the channel config, and package-private setters fill in the rest
 * one by one. Getters only return their fields, so each module is null until its setter has run
 * and, for the ones release drops, null again afterwards. addHandler and removeHandler forward to
 * the callback wrapper. Since only classes in this package can call the setters, code outside the
 * package can read the context but cannot change it.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IAVEngineFactory;
import sg.bigo.opensdk.api.IApolloConfig;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import sg.bigo.opensdk.log.TraceLogUploader;

import app.audio.AudioEngine;
import app.audio.ChannelConfig;
import app.audio.VideoApi;
import app.lbs.link2.LbsApi;

/**
 * Holds the engine's modules. AVEngineProxy fills it in build order (a module may read the ones
 * set before it while it is built) and release() drops them all.
 */
public class AVContext implements IAVContext {
    /**
     * Not final, though nothing in this class reassigns it after the constructor, and release
     * leaves it set.
     */
    private Context mContext;
    private final DeveloperInfo mDeveloperInfo;
    /**
     * Final and never cleared, so the channel state outlives release.
     */
    private final ChannelConfig mMediaSdkState;
    private AVEngineCallbackWrapper mCallback;
    private IAVEngineFactory mFactory;
    private AudioEngine mAudioService;
    private VideoApi mVideoService;
    /**
     * Holds the Ex form of the channel manager, while the factory's createChannelManager is
     * declared to return plain IChannelManager.
     */
    private IChannelManagerEx mChannelManager;
    private IUserAccountManagerEx mUserAccountManager;
    private IAudioManagerEx mAudioManager;
    private IVideoManagerEx mVideoManager;
    private IUserMicConnector mUserMicConnector;
    private IAudioMixManager mAudioMixManager;
    private IAudioEffectManager mAudioEffectManager;
    private IStatisticsManager mStatisticsManager;
    private LbsApi mLbs;
    private IDebuggerEx mDebugger;
    private INetworkStatusManager mNetworkManager;
    private ITokenManager mTokenManager;
    private IClientConfig mClientConfig;
    private IApolloConfig mApolloConfig;
    private TraceLogUploader mLogUploader;

    /**
     * @param context the Application (StatisticsManager registers lifecycle callbacks on it)
     */
    public AVContext(Context context, DeveloperInfo developerInfo, ChannelConfig mediaSdkState) {
        // Only these three values come in through the constructor; every other module arrives by
        // setter afterwards.
        mContext = context;
        mDeveloperInfo = developerInfo;
        mMediaSdkState = mediaSdkState;
    }

    @Override
    public Context getContext() {
        // Returns the constructor's Context, which release leaves in place, so it is still usable
        // after release.
        return mContext;
    }

    @Override
    public AudioEngine getAudioService() {
        // Null until setAudioService runs, and null again after release.
        return mAudioService;
    }

    /**
     * Package-private, like every setter here, so only this package can fill the context.
     */
    void setAudioService(AudioEngine audioService) {
        mAudioService = audioService;
    }

    @Override
    public VideoApi getVideoService() {
        return mVideoService;
    }

    void setVideoService(VideoApi videoService) {
        mVideoService = videoService;
    }

    @Override
    public IChannelManagerEx getChannelManager() {
        return mChannelManager;
    }

    void setChannelManager(IChannelManagerEx channelManager) {
        mChannelManager = channelManager;
    }

    @Override
    public IUserAccountManagerEx getUserAccountManager() {
        return mUserAccountManager;
    }

    void setUserAccountManager(IUserAccountManagerEx userAccountManager) {
        mUserAccountManager = userAccountManager;
    }

    @Override
    public IAudioManagerEx getAudioManager() {
        return mAudioManager;
    }

    void setAudioManager(IAudioManagerEx audioManager) {
        mAudioManager = audioManager;
    }

    @Override
    public IVideoManagerEx getVideoManager() {
        return mVideoManager;
    }

    void setVideoManager(IVideoManagerEx videoManager) {
        mVideoManager = videoManager;
    }

    @Override
    public IUserMicConnector getUserMicConnector() {
        return mUserMicConnector;
    }

    void setUserMicConnector(IUserMicConnector userMicConnector) {
        mUserMicConnector = userMicConnector;
    }

    @Override
    public IAudioMixManager getAudioMixManager() {
        return mAudioMixManager;
    }

    void setAudioMixManager(IAudioMixManager audioMixManager) {
        mAudioMixManager = audioMixManager;
    }

    @Override
    public IAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    void setAudioEffectManager(IAudioEffectManager audioEffectManager) {
        mAudioEffectManager = audioEffectManager;
    }

    @Override
    public IStatisticsManager getStatisticsManager() {
        return mStatisticsManager;
    }

    void setStatisticsManager(IStatisticsManager statisticsManager) {
        mStatisticsManager = statisticsManager;
    }

    @Override
    public LbsApi getLbs() {
        return mLbs;
    }

    void setLbs(LbsApi lbs) {
        mLbs = lbs;
    }

    @Override
    public IDebuggerEx getDebugger() {
        return mDebugger;
    }

    void setDebugger(IDebuggerEx debugger) {
        mDebugger = debugger;
    }

    @Override
    public IAVEngineFactory getFactory() {
        return mFactory;
    }

    void setFactory(IAVEngineFactory factory) {
        mFactory = factory;
    }

    @Override
    public INetworkStatusManager getNetworkManager() {
        return mNetworkManager;
    }

    void setNetworkManager(INetworkStatusManager networkManager) {
        mNetworkManager = networkManager;
    }

    @Override
    public ITokenManager getTokenManager() {
        return mTokenManager;
    }

    void setTokenManager(ITokenManager tokenManager) {
        mTokenManager = tokenManager;
    }

    @Override
    public IClientConfig getClientConfig() {
        return mClientConfig;
    }

    void setClientConfig(IClientConfig clientConfig) {
        mClientConfig = clientConfig;
    }

    @Override
    public IApolloConfig getApolloConfig() {
        return mApolloConfig;
    }

    void setApolloConfig(IApolloConfig apolloConfig) {
        mApolloConfig = apolloConfig;
    }

    @Override
    public TraceLogUploader getLogUpLoader() {
        return mLogUploader;
    }

    void setLogUpLoader(TraceLogUploader logUploader) {
        mLogUploader = logUploader;
    }

    /**
     * Final, so it is the same ChannelConfig for the whole life of the context, release included.
     */
    @Override
    public ChannelConfig getMediaSdkState() {
        return mMediaSdkState;
    }

    @Override
    public DeveloperInfo getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public AVEngineCallbackWrapper getAVEngineCallback() {
        // Null until setAVEngineCallback runs; release does not change it.
        return mCallback;
    }

    /**
     * Must run before addHandler or removeHandler, which forward to this wrapper without a null
     * check.
     */
    void setAVEngineCallback(AVEngineCallbackWrapper callback) {
        mCallback = callback;
    }

    @Override
    public void addHandler(IAVEngineCallback handler) {
        // Throws NullPointerException if called before setAVEngineCallback, because mCallback
        // starts out null.
        mCallback.addHandler(handler);
    }

    @Override
    public void removeHandler(IAVEngineCallback handler) {
        // Has the same precondition as addHandler.
        mCallback.removeHandler(handler);
    }

    /**
     * Drops the media services and the managers; the proxy has stopped them before. The
     * statistics, the LBS link, the configs, the mic connector and the callback stay, for answers
     * still on their way.
     */
    @Override
    public void release() {
        // After these lines, the getters for every dropped module return null, so code still
        // running after release must check for null.
        mAudioService = null;
        mVideoService = null;
        mChannelManager = null;
        mUserAccountManager = null;
        mAudioManager = null;
        mVideoManager = null;
        mAudioMixManager = null;
        mAudioEffectManager = null;
        // The debugger and the log uploader are dropped as well, so calls to them through the
        // context get null from here on.
        mDebugger = null;
        mNetworkManager = null;
        mTokenManager = null;
        mLogUploader = null;
        // The factory is dropped too, so no module can be rebuilt through this context after
        // release.
        mFactory = null;
    }
}
