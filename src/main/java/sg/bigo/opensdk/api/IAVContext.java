/*
 * Gathers the engine's shared pieces behind one interface: the Android context, the audio and
 * video services, the feature managers, configuration objects, the trace log uploader and
 * developer info. Callers add and remove IAVEngineCallback handlers through it, and release() is
 * declared for tearing the set down.
 */
package sg.bigo.opensdk.api;

import android.content.Context;

import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.struct.DeveloperInfo;

import app.audio.VideoApi;
import app.audio.ChannelConfig;
import app.audio.AudioEngine;
import sg.bigo.opensdk.log.TraceLogUploader;
import app.lbs.link2.LbsApi;

/**
 * 功能集合类
 */
public interface IAVContext {
    Context getContext();

    AudioEngine getAudioService();

    VideoApi getVideoService();

    IChannelManagerEx getChannelManager();

    IUserAccountManagerEx getUserAccountManager();

    IAudioManagerEx getAudioManager();

    IVideoManagerEx getVideoManager();

    IUserMicConnector getUserMicConnector();

    IAudioMixManager getAudioMixManager();

    IAudioEffectManager getAudioEffectManager();

    IStatisticsManager getStatisticsManager();

    LbsApi getLbs();

    IDebuggerEx getDebugger();

    IAVEngineFactory getFactory();

    INetworkStatusManager getNetworkManager();

    ITokenManager getTokenManager();

    IClientConfig getClientConfig();

    IApolloConfig getApolloConfig();

    TraceLogUploader getLogUpLoader();

    /**
     * The declared return type is ChannelConfig, not a state type, so callers receive the channel
     * configuration object.
     */
    ChannelConfig getMediaSdkState();

    DeveloperInfo getDeveloperInfo();

    AVEngineCallbackWrapper getAVEngineCallback();

    /**
     * Takes the same handler type that removeHandler takes, so a handler added here can later be
     * removed by passing that same reference.
     */
    void addHandler(IAVEngineCallback handler);

    void removeHandler(IAVEngineCallback handler);

    void release();
}
