/*
 * Maps each create call to one concrete class, passing every module the same AVContext and, where
 * a module needs one, the Android Context. Nothing is cached: two calls give two separate
 * instances, so the caller must keep the one it stores. Call order matters only because of what
 * the AVContext holds at the time each module is built.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVEngineFactory;
import sg.bigo.opensdk.api.IApolloConfig;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.IChannelManager;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.IVideoManagerEx;

import app.audio.AudioEngineWrapper;
import app.audio.ChannelConfig;
import app.audio.VideoApi;
import app.audio.VideoService;
import app.lbs.link2.LbsApi;
import app.lbs.link2.LbsLinkManager;
import sg.bigo.opensdk.log.TraceLogUploader;

/**
 * Builds each module of the engine from the existing classes, a new instance on each call. The
 * modules read the AVContext as they are built, so AVEngineProxy calls these in build order.
 */
public class AVEngineFactory implements IAVEngineFactory {
    private final Context mContext;
    /**
     * Shared by every module built here, so they all see the same set of modules.
     */
    private final AVContext mAVContext;

    public AVEngineFactory(Context context, AVContext avContext) {
        mContext = context;
        mAVContext = avContext;
    }

    @Override
    public AudioEngineWrapper createAudioService(@NonNull ChannelConfig cMeta) {
        // The return type is the concrete AudioEngineWrapper, while createVideoService returns the
        // VideoApi interface.
        return new AudioEngineWrapper(mContext, mAVContext, cMeta);
    }

    @Override
    public VideoApi createVideoService(@NonNull ChannelConfig cMeta) {
        // VideoService is built from the same three arguments as the audio service.
        return new VideoService(mContext, mAVContext, cMeta);
    }

    @Override
    public IChannelManager createChannelManager(@NonNull ChannelConfig channelConfig) {
        // Declared to return IChannelManager, while AVContext.setChannelManager takes an
        // IChannelManagerEx.
        return new ChannelManager(mAVContext, channelConfig);
    }

    @Override
    public IUserAccountManagerEx createUserAccountManager() {
        return new UserAccountManager(mAVContext);
    }

    @Override
    public IAudioManagerEx createAudioManager() {
        return new AudioManager(mAVContext);
    }

    @Override
    public IVideoManagerEx createVideoManager() {
        return new VideoManager(mAVContext);
    }

    @Override
    public IUserMicConnector createUserMicConnector() {
        return new UserMicConnector(mAVContext);
    }

    @Override
    public IAudioMixManager createAudioMixManager() {
        return new AudioMixManager(mAVContext);
    }

    @Override
    public IAudioEffectManager createAudioEffectManager() {
        return new AudioEffectManager(mAVContext);
    }

    @Override
    public IStatisticsManager createStatisticsManager() {
        return new StatisticsManager(mAVContext);
    }

    @Override
    public LbsApi createLbs() {
        return new LbsLinkManager(mContext, mAVContext);
    }

    @Override
    public INetworkStatusManager createNetworkStatusManager() {
        return new NetworkStatusManager(mContext, mAVContext);
    }

    @Override
    public ITokenManager createTokenManager() {
        return new TokenManager(mAVContext);
    }

    @Override
    public IClientConfig createClientConfig() {
        // The argument order is (AVContext, Context) here and for Debugger and ApolloConfig, the
        // reverse of LbsLinkManager and NetworkStatusManager.
        return new ClientConfig(mAVContext, mContext);
    }

    @Override
    public IDebuggerEx createDebugger() {
        return new Debugger(mAVContext, mContext);
    }

    @Override
    public IApolloConfig createApolloConfig() {
        return new ApolloConfig(mAVContext, mContext);
    }

    @Override
    public TraceLogUploader createTraceLogUploader() {
        return new TraceLogUploader(mAVContext);
    }
}
