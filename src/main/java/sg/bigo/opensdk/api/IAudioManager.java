package sg.bigo.opensdk.api;

import java.util.Map;

/**
 * 音频控制业务
 */
public interface IAudioManager {
    /**
     * 开启音频录制功能
     */
    void startAudioRecording();

    /**
     * 关闭音频录制功能
     */
    void stopAudioRecording();

    /**
     * 调整录音信号音量
     *
     * @param volume 音量
     */
    void adjustRecordingSignalVolume(int volume);

    /**
     * 调整播放信号音量
     *
     * @param volume 音量
     */
    void adjustPlaybackSignalVolume(int volume);

    /**
     * 启用/禁用本地音频采集。
     *
     * @param enabled true为启动
     */
    void enableLocalAudio(boolean enabled);

    /**
     * 启用/禁用某个uid的音频流。
     *
     * @param uid   为uid
     * @param muted true为屏蔽某uid
     */
    void muteRemoteAudioStream(long uid, boolean muted);

    /**
     * 是否停止发送本地音频流
     *
     * @param muted mute为true,停止发送本地音频流。
     */
    void muteLocalAudioStream(boolean muted);

    /**
     * 是否停止所有或者一部分远端用户的音频流
     *
     * @param muted muted为true，停止所有或部分远端用户的音频流。
     */
    void muteAllRemoteAudioStreams(boolean muted);

    /**
     * 是否默认停止接收所有远端用户的音频流
     *
     * @param muted muted为true，停止接收所有远端用户的音频流。
     */
    void setDefaultMuteAllRemoteAudioStreams(boolean muted);

    /**
     * 设置音频质量模式，用于应用场景优化
     *
     * @param profile profile
     * @param scene   scene
     * @return int 成功或失败
     */
    int setAudioProfile(int profile, int scene);

    /**
     * 启用/禁用 AEC 和 AutoGainControl.
     */
    void updateUseCommunicationMode();


    /**
     * 获取AEC setting
     *
     * @return 是否开启AEC
     */
    @Deprecated
    boolean isUseCommunicationMode();

    /**
     * 音频是否走AEC
     */
    @Deprecated
    void setUserCallMode(boolean userCallMode);

    /**
     * 音频是否走通话模式
     *
     * @param enable true代表开启通话模式，false代表关闭通话模式
     */
    void setAudioCallMode(boolean enable);

    /**
     * 设置是否使用扬声器播放
     *
     * @param enable 是否启用扬声播放，true则启用扬声播放，反之则不启用
     */
    void setEnableSpeakerphone(boolean enable);

    /**
     * 是否启用扬声播放
     *
     * @return 返回true 启用扬声器播放，false则表示不启用扬声播放
     */
    boolean isSpeakerphoneEnabled();

    /**
     * 设置是否默认使用扬声器播放
     *
     * @param defaultEnable 设置是否默认扬声播放，true则默认扬声播放，反之则默认不用扬声播放
     * @return 返回0：生效  其他：不生效
     */
    int setDefaultAudioRoutetoSpeakerphone(boolean defaultEnable);

    /**
     * 关闭播放器功能
     *
     * @param disableMixer true关闭播放功能，false 开启播放功能
     */
    void enableLocalAudioPlayer(boolean disableMixer);

    /**
     * 音频配置
     *
     * @param configs 设置map
     */
    void setAudioConfigs(Map<Integer, Integer> configs);

    /**
     * 设置是否开启耳返
     *
     * @param enableEarBack true 开启耳返，false 关闭耳返
     */
    void enableInEarMonitoring(boolean enableEarBack);

    /**
     * 设置耳返音量
     *
     * @param volume 音量
     */
    void setInEarMonitoringVolume(int volume);

    /**
     * 设置耳返音量的大小范围
     *
     * @param min 音量最小值范围值
     * @param max 音量最大值范围值
     */
    void setInEarMonitoringVolumeRange(int min, int max);

    /**
     * 注册远端音频数据回调
     *
     * @param audioFrameObserver 外部回调
     * @return 返回0：生效  其他：不生效
     */
    int registerAudioFrameObserver(IAudioFrameObserver audioFrameObserver);
    /**
     * 注册 native 数据回调
     * @param callbackPtr 回调地址
     */
    int registerNativeAudioFrameObserver(long callbackPtr);

    /**
     * 设置本地音效
     *
     * @param vocType 音效类型
     * @return 返回0：生效  其他：不生效
     */
    int setLocalVoiceChanger(int vocType);

    /**
     * 设置混响效果接口。
     *
     * @return 成功返回0， 失败返回错误码。
     */
    int setLocalVoiceReverbPreset(int reverPreset);

    /**
     * 设置均衡效果接口
     *
     * @param equPreset 设置使用均衡类型
     * @return 成功返回0， 失败返回错误码。
     */
    int setLocalVoiceEqualizerPreset(int equPreset);

    /**
     * 设置音调
     *
     * @param pitch 音调值
     * @return 成功返回0， 失败返回错误码。
     */
    int setLocalVoicePitch(double pitch);

    /**
     * 自定义均衡效果
     *
     * @param bandFrequency 频带
     * @param bandGain      频带增益值
     * @return 成功返回0， 失败返回错误码。
     */
    int setLocalVoiceEqualization(int bandFrequency, int bandGain);

    /**
     * 自定义混响效果
     *
     * @param reverbKey 通过 reverbKey 配置混响的配置项。
     * @param value     混响配置项的值。
     * @return 成功返回0， 失败返回错误码。
     */
    int setLocalVoiceReverb(int reverbKey, int value);

    /**
     * 设置音频采样质量
     *
     * @param quality quality
     */
    void setAudioQuality(int quality);

    /**
     * There is no doc comment here. interval and smooth are passed straight to the implementation,
     * and the results arrive through IAVEngineCallback#onAudioVolumeIndication.
     */
    void enableAudioVolumeIndication(int interval, int smooth);
}
