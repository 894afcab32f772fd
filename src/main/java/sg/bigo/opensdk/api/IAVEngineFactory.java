/*
 * Declares one creation method per engine module. Only the audio service, video service and
 * channel manager take a ChannelConfig, which must be non-null, while every other method takes no
 * argument.
 */
package sg.bigo.opensdk.api;

import sg.aestron.common.annotation.NonNull;

import app.audio.AudioEngineWrapper;
import app.audio.ChannelConfig;
import app.audio.VideoApi;
import sg.bigo.opensdk.log.TraceLogUploader;
import app.lbs.link2.LbsApi;

/**
 * IAvEngine 工厂类，包含AvEngine的子模块实现和工厂方法
 */
public interface IAVEngineFactory {
    /**
     * These return AudioEngineWrapper and VideoApi rather than the I-prefixed manager interfaces,
     * which come from createAudioManager and createVideoManager.
     */
    AudioEngineWrapper createAudioService(@NonNull ChannelConfig cMeta);

    VideoApi createVideoService(@NonNull ChannelConfig cMeta);

    IChannelManager createChannelManager(@NonNull ChannelConfig channelConfig);

    IUserAccountManagerEx createUserAccountManager();

    IAudioManagerEx createAudioManager();

    IVideoManagerEx createVideoManager();

    IUserMicConnector createUserMicConnector();

    IAudioMixManager createAudioMixManager();

    IAudioEffectManager createAudioEffectManager();

    IStatisticsManager createStatisticsManager();

    LbsApi createLbs();

    INetworkStatusManager createNetworkStatusManager();

    ITokenManager createTokenManager();

    IClientConfig createClientConfig();

    IDebuggerEx createDebugger();

    IApolloConfig createApolloConfig();

    TraceLogUploader createTraceLogUploader();

}
