package sg.bigo.opensdk.api;

import android.content.Context;
import android.os.Looper;

import com.ralbevan.mobile.videosdk.AestronOrientation;
import com.ralbevan.mobile.videosdk.AestronVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import sg.aestron.common.annotation.Keep;
import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.impl.AVEngineProxy;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.WatermarkOptions;
import sg.bigo.opensdk.rtm.TestEnv;
import sg.bigo.opensdk.utils.Log;

import app.VideoDefaults;

/**
 * Kept by name for the engine entry points, and holds the single shared instance.
 */
@Keep
public abstract class IAVEngine {

    /**
     * Shortcut for the full create with no event looper and no test environment.
     */
    public static synchronized IAVEngine create(Context context, String appV, IAVEngineCallback callBack) {
        return create(context, appV, null, callBack);
    }

    /**
     * Shortcut for the full create with no test environment.
     */
    public static synchronized IAVEngine create(Context context, String appV, Looper loopEvent, IAVEngineCallback callBack) {
        return create(context, appV, loopEvent, callBack, null);
    }

    /**
     * THIS function has a param of testEnv, which is used to select the env you join
     *
     * @param env - it is used for debug, please DONT use it in release!!!
     */
    @Deprecated
    public static synchronized IAVEngine create(Context context, String appV, final Looper loopEvent,
                                                IAVEngineCallback callBack, TestEnv env) {

        // Reads VideoDefaults.value before anything else, even though the local variable is never
        // used.
        int val = VideoDefaults.value;

        // A null context returns null without creating or changing the shared instance.
        if (context == null) {
            return null;
        }

        boolean useSo = false;

        // Preloading runs on every call, before the instance check, and always uses the
        // application context so that no Activity is held.
        AVEngineProxy.preload(context.getApplicationContext(), useSo);

        // A singleton: a later create keeps the existing engine and ignores its own appV, looper
        // and env, adding only the new callback.
        if (sInstance == null)
            sInstance = new AVEngineProxy(context.getApplicationContext(), false, appV, loopEvent, callBack, env);
        else
            sInstance.addCallback(callBack);
        // Every caller gets back the same shared object.
        return sInstance;
    }

    /**
     * The shared engine; it is public and mutable, and destroy sets it back to null.
     */
    public static IAVEngine sInstance;

    /**
     * Releases the shared instance whatever the receiver is, then clears it so that the next
     * create builds a new engine.
     */
    public synchronized void destroy() {
        if (sInstance != null) {
            try {
                sInstance.release();
            } finally {
                sInstance = null;
            }
            // Asks for a garbage collection after release, which is only a hint to the runtime.
            System.gc();
        }
    }

    /**
     * Adds an engine callback; create also calls this for callers after the first.
     */
    public abstract void addCallback(IAVEngineCallback callback);

    /**
     * Removes a previously added engine callback.
     */
    public abstract void removeCallback(IAVEngineCallback callback);

    /**
     * Registers the local user's account and reports the result through userInfoCb.
     */
    public abstract void registerLocalUserAccount(@NonNull String acc,
                                                  @NonNull final OnUserInfoNotifyCallback userInfoCb);

    public abstract void getUserInfoByUserAccount(@NonNull String acc,
                                                  @NonNull final OnUserInfoNotifyCallback userInfoCb);

    /**
     * Looks up user information by numeric uid.
     */
    public abstract void getUserInfoByUid(long uid,
                                          @NonNull final OnUserInfoNotifyCallback userInfoCb);

    /**
     * Looks up user information for several uids in one request, scoped to resId.
     */
    public abstract void getUserInfoListByUids(long resId, List<Long> uids,
                                               @NonNull final OnUserInfoListNotifyCallback userInfoCb);

    /**
     * Sets the channel profile.
     * After initializing the Sdk, you can call this function to set the channel profile. The {@link
     * ChannelProfile#COMMUNICATION} profile is adopted by default.
     *
     * @param profile Channel profile. See {@link ChannelProfile}.
     */
    @Deprecated
    public abstract void setChannelProfile(int profile);

    /**
     * 0: (Default) Both entertainment and gaming scenarios. Make sure that the user role in the room
     * is anchor or fan.
     * You need to set the client role through the {@link #setClientRole(int)}
     * function.
     * 1: Pure audio scenario. In this scenario, all users in the room are fans and do not shift to
     * another scenario.
     * You need to set AVEngineConstant.ChannelProfile.LIVE_BROADCASTING in the
     * {@link #setChannelProfile(int)}
     * function, and AVEngineConstant.AudioScenarioType.AUDIO_SCENARIO_SHOWROOM or
     * AVEngineConstant.AudioScenarioType.AUDIO_SCENARIO_CHATROOM_GAMING in
     * {@link #setAudioProfile(int, int)}.
     */
    public abstract void setChannelMode(int mode);

    /**
     * Sets the role of a user, such as a broadcaster or an audience. This method can be used only
     * after initializing the Sdk.
     *
     * @param role User role in the live broadcast. The default value is {@link ClientRole#ROLE_AUDIENCE}.
     * See {@link ClientRole}.
     */
    public abstract void setClientRole(int role);

    /**
     * Joins the channel with a user id.
     * After the user successfully joins the channel, the onJoinChannelSuccess callback is triggered on
     * calleval.
     *
     * @param channalId Channel id. The maximum length of this parameter is 64 bytes. Supported character scopes:
     * a-z,A-Z,0-9, and the underscore.
     * @param token     Token.
     * @param uid       User id. It should be a 32-bit unsigned integer with a value ranging from 1 to
     * (2<sup>32</sup>-1). Make sure this parameter is unique.
     * @param extra     Additional information. This parameter can be set to null or contain Json
     * Data, including information such as the user name and the image URL.
     */
    public abstract void joinChannel(String channalId, String token, long uid, String extra, @NonNull final JoinChannelCallback callback);

    /**
     * Joins the channel with uid mapped from userAccount.
     * After the user successfully joins the channel, the onJoinChannelSuccess callback is triggered on
     * calleval.
     *
     * @param channalId Channel id. The maximum length of this parameter is 64 bytes. Supported character
     * scopes: a-z,A-Z,0-9, and the underscore "_".
     * @param token     Token.
     * @param userAccount       User account.
     * @param extra     Additional information. This parameter can be set to null or contain Json
     * Data, including information such as the user name and the image URL.
     */
    public abstract void joinChannelWithUserAccount(String channalId, String token, String userAccount, String extra, @NonNull final JoinChannelCallback callback);

    /**
     * Leaves the channel. You call this method to leave the channel after joining or rejoining the
     * channel!
     * After joining or rejoining the channel, this method must be called to leave the channel and
     * release relevant conversational resources.
     */
    public abstract void leaveChannel();

    /**
     * Listen for multi-channel, and joins the channel.
     * This parameter is valid only if the user is an anchor. You can call this method only after calling {@link
     * #joinChannel(String, String, long, String,
     * JoinChannelCallback)} successfully.
     */
    public abstract void joinPKChannel(String channalId, String token, long optionalUid, @NonNull final JoinChannelCallback callback);

    /**
     * Cancel listen muti-channel.
     */
    public abstract void leavePKChannel();

    /**
     * Attaches a renderer view for remote video.
     */
    public abstract void attachRendererView(BigoRendererView remoteView);

    /**
     * Launch the canvas view.
     *
     * @param canvas Canvas view
     */
    public abstract void setupLocalVideo(@NonNull VideoCanvas canvas);

    /**
     * Launch the remote canvas view.
     *
     * @param canvas Canvas view. See the {@link VideoCanvas} object.
     */
    public abstract void setupRemoteVideo(@NonNull VideoCanvas canvas);

    /**
     * Sets up the local renderer canvas.
     */
    public abstract void setupLocalView(BigoVideoCanvas bigoVideoCanvas);

    /**
     * Sets up a remote renderer canvas.
     */
    public abstract void setupRemoteView(BigoVideoCanvas canvas);

    /**
     * Starts the local camera preview.
     */
    public abstract void startPreview();

    /** Stops the preview. */
    public abstract void stopPreview();

    /**
     * Applies the application configuration.
     */
    public abstract void setAppConfig(AppConfig appConfig);

    /**
     * Initializes cdn host, WARNING:called by user, you need put it at
     * {@link #joinChannel(String, String, long, String,
     * JoinChannelCallback)}
     */
    public abstract int setLiveTranscoding(LiveTranscoding transcoding);

    /**
     * Shutdown the relay cdn host and setLiveTranscoding when you had initialized it.
     */
    public abstract int stopLiveTranscoding();

    /** Adds a URL address to which you have set a transcoding task. */
    public abstract int addPublishStreamUrl(final String url);

    /** Remove a URL address to which you have set a transcoding task. */
    public abstract int removePublishStreamUrl(final String url);

    /**
     * Control how to handle media side information.<br/>
     * if uplinks is <b>true</b>:the interface will close uplinks and send side information with the
     * first video frame.It handle the previous side info for cur media side.<br/>
     * if uplinks is <b>false</b>:the interface will open uplinks and send side information with the
     * first video or just with audio.It will not handle the previous side info.
     */
    @Deprecated
    public abstract void setMediaSideFlags(boolean audioEnabled, boolean videoEnabled, int totalSize);

    /** Send media info to the peer,that by the interface send side information succeeds. */
    @Deprecated
    public abstract void sendMediaSideInfo(ByteBuffer data);

    /**
     * Registers a callback object that is used to call your application. Your application can learn
     * the media side information related to the actions.
     *
     * @param bigoMediaSideCallback The callback object.
     */
    @Deprecated
    public abstract void setBigoMediaSideCallback(BigoMediaSideCallback bigoMediaSideCallback);

    /**
     * @param data The size of metadata should not exceed 1024 bytes.
     */
    public abstract void sendMetadata(ByteBuffer data);

    /**
     * Register media metadata observer
     *
     * @param callback
     */
    public abstract void setMetadataObserver(OnMetadataCallback callback);

    /**
     * Deprecated form of setCustomVideoCapture.
     */
    @Deprecated
    public abstract void enableCustomVideoCapture(boolean enable);

    /**
     * Switches custom video capture on or off, replacing the built-in capture.
     */
    public abstract void setCustomVideoCapture(boolean enable);

    /**
     * set custom video capture on, and send video capture result data to IAVEngine
     */
    public abstract void sendCustomVideoCaptureTextureData(int textureId, int width, int height, int rotation, boolean mirror, double timeStamp);

    /**
     * Switches custom audio capture on or off; the sample rate and channel count describe the PCM
     * sent afterwards.
     */
    public abstract void setCustomAudioCapture(boolean enable, int sampleRate, int channel);

    /**
     * set custom audio capture on, and send audio capture pcm data to IAVEngine
     *
     * @param data
     * @param length
     * @param timeStamp
     */
    public abstract void sendCustomAudioCapturePcmData(ByteBuffer data, int length, double timeStamp);

    /**
     *
     * set custom video capture on, and send video rawdata to IAVEngine
     * Setting custom video capture, you can call it to transfer the video raw data to the MediaEngine
     * for processing in the observer renderer of Android.
     * </p>
     * <p>If you want use it, both the {@link #enableVenusEngine} and {@link #setCustomVideoCapture} at the
     * same time
     * </p>

     *
     * @param video_rawbuffer Video raw data
     * @param bufferLen The length of video raw data
     * @param param Video parameters
     * @param timeStamp Unix-timestamp(ms)
     * @return
     */
    public abstract int sendCustomVideoCaptureRawData(ByteBuffer video_rawbuffer, int bufferLen, AestronVideoFrameParam param, double timeStamp);

    /**
     * Set watermark.
     *
     * @param options Watermark
     * @return
     */
    public abstract int setVideoWatermark(WatermarkOptions options);

    /**
     * Preconnect the link server
     * Set up App，online logout then login. Can shorten time diff for joining the first channel.
     */
    public abstract void preConnectLink();

    /**
     * Get current connection state.
     *
     * @return current connection state: {@link AVEngineConstant.ConnectState}
     */
    public abstract int getConnectionState();

    /**
     * Configure the token to preJoin.
     *
     * @param token Authentication token for preJoin.
     */
    public abstract void renewToken(String token);


    /** Gets the users list in channel. */
    public abstract void queryChannelUsers(int thumbWidth, @NonNull OnChannelUsersCallback callback);

    /** Set the proiority uids in the channel. */
    @Deprecated
    public abstract void setChannelPriorityUids(String channelName, String token, long optionalInfo, List<Long> uids,
                                                @NonNull OnSetPriorityUidListCallback callback);

    /**
     * Enable local audio when broadcasting.
     *
     * @param enabled true: open, false: close
     */
    public abstract void enableLocalAudio(boolean enabled);

    /*
     * Adjust the recording signal volume.
     *
     * @param volume The recording signal volume. The value ranges between 0 and 400.
     */
    public abstract void adjustRecordingSignalVolume(int volume);

    /*
     * Adjust the playback signal volume.
     *
     * @param volume The playback signal volume. The value ranges between 0 and 400.
     */
    public abstract void adjustPlaybackSignalVolume(int volume);

    /**
     * Stop/resume sending local audio stream.
     *
     * @param mute A Boolean value that sets whether to stop sending local audio stream.
     * <ul>
     * <li>true: stop to send local audio stream</li>
     * <li>false: send local non-mute audio stream (default)</li>
     * </ul>
     */
    public abstract void muteLocalAudioStream(boolean mute);

    /**
     * Stops/Resumes receiving a specified audio stream.
     *
     * @param uid The user ID of the specified user.
     * @param mute A Boolean value that sets whether to receive the remote audio stream.
     * <ul>
     * <li>true: do not receive the remote audio stream.</li>
     * <li>false: receive the remote audio stream (default).</li>
     * </ul>
     */
    public abstract int muteRemoteAudioStream(long uid, boolean mute);

    /**
     * Stops/Resumes receiving all audio stream.
     *
     * @param muted A Boolean value that stops/resumes receiving all remote audio stream.
     * <ul>
     * <li>true: stop receiving all the remote audio stream.</li>
     * <li>false: resume receiving all the remote audio stream(default).</li>
     * </ul>
     */
    public abstract int muteAllRemoteAudioStreams(boolean muted);

    /**
     * Sets the audio profile and audio scenario.
     *
     * @param profile Sets the sample rate, bitrate, encoding mode, and the number of channels:
     * {@link AVEngineConstant.AudioProfileConfigValue}.
     * @param scenario Sets the audio scenario: {@link AVEngineConstant.AudioScenarioType}
     * <p>
     * - when you use {@link AVEngineConstant.AudioProfileConfigValue#AUDIO_PROFILE_SPEECH_STANDARD}(1: suitch the VOIP(Voice Over Internet Protocol) profile)<br/>
     * - when you use{@link AVEngineConstant.AudioProfileConfigValue#AUDIO_PROFILE_MUSIC_STANDARD}{2: music},{@link AVEngineConstant.AudioProfileConfigValue#AUDIO_PROFILE_MUSIC_STANDARD_STEREO}{3: stereo music}or{@link AVEngineConstant.AudioProfileConfigValue#AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO}{5: high quality stereo music},that AudioScenario is not applicable.you'd better use it when channelProfile got LIVE_BROADCASTING
     * </p>
     * @return
     */
    public abstract int setAudioProfile(int profile, int scenario);

    /**
     * Deprecated query for whether communication mode is on.
     */
    @Deprecated
    public abstract boolean isUseCommunicationMode();

    /**
     * Deprecated toggle for user call mode.
     */
    @Deprecated
    public abstract void setUserCallMode(boolean enableUserCall);

    /**
     * init Communication mode, WARNING: called by user
     *
     * @param enableCallMode bool call or not
     */
    public abstract void setAudioCallMode(boolean enableCallMode);

    /**
     * enable or disable speaker phone
     * WARNING: called by user
     *
     * @param enable chang route to speaker phone or ear piece
     */
    public abstract void setEnableSpeakerphone(boolean enable);

    /**
     * Check if it is in speaker phone mode
     *
     * @return true if speaker phone is on, false otherwise
     */
    public abstract boolean isSpeakerphoneEnabled();

    /**
     * set default speaker phone, WARNING: called by user
     *
     * @param flag whether enable user to adjust volume for call
     * @return 0:no error, <0:error happened
     */
    @Deprecated
    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean flag);

    /**
     * enable/disable to play back local voice, default disable
     *
     * @param enable true/false
     */
    public abstract void enableLocalAudioPlayer(boolean enable);

    /**
     * startAudioMixing 播放MP3、声音+音乐
     *
     * @param filePath 文件路径
     * @param loopback 是否本地有声
     * @param replace
     * @param cycle 循环次数
     */
    public abstract void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    /**
     * stopAudioMixing 停止混音
     */
    public abstract void stopAudioMixing();

    /**
     * pauseAudioMixing
     */
    public abstract void pauseAudioMixing();

    /**
     * resumeAudioMixing
     */
    public abstract void resumeAudioMixing();

    /**
     *  Adjusts the volume during audio mixing. re-update
     * @param volume 要调整的音量,范围为[0, 400]
     */
    public abstract void adjustAudioMixingVolume(int volume);

    /**
     *  Adjusts the volume of audio mixing for local playback. re-update
     * @param volume: the volume of audio mixing for local playback. The range 0%-400%
     */
    public abstract void adjustAudioMixingPlayoutVolume(int volume);

    /**
     *  Adjusts the volume of audio mixing for published stream. re-update
     * @param volume: the volume of audio mixing for publishing. The range 0%-400%
     */
    public abstract void adjustAudioMixingPublishVolume(int volume);

    /**
     * Retrieves the volume of the audio mixing on the local client.
     * @return
     */
    public abstract int getAudioMixingPlayoutVolume();


    /**
     * Returns the length of the current mixing file, which is the upper bound for
     * setAudioMixingPosition.
     */
    public abstract int getAudioMixingDuration();

    /**
     * getAudioMixingCurrentPosition ，单位毫秒ms
     */
    public abstract int getAudioMixingCurrentPosition();

    /**
     * setAudioMixingPosition ，单位毫秒ms
     *
     * @param pos 要调节的时间，范围为[0, getAudioMixingDuration]
     */
    public abstract int setAudioMixingPosition(int pos);

    /**
     * setAudioMixingPitch ，调节 MP3、声音+效果音 音调
     *
     * @param pitch 音调大小，范围为[-12,12]，默认值为 0
     */
    public abstract int setAudioMixingPitch(int pitch);

    /**
     * Deprecated encode size limit; use setVideoEncoderConfiguration instead.
     */
    @Deprecated
    public abstract void setAllVideoMaxEncodeParams(int videowidth, int videoheight);

    /**
     * Applies an encoder preset; the mode argument is passed through alongside it.
     */
    public abstract void setVideoEncoderConfiguration(AVEngineConstant.VideoEncoderConfiguration configuration, int mode);

    /**
     * Deprecated callback for drawing beautified frames.
     */
    @Deprecated
    public abstract void setDrawFrameCallback(BigoBeautifyDrawFrameCallback listener);

    /**
     * Deprecated input of a raw frame by plane sizes.
     */
    @Deprecated
    public abstract void onDrawFrame(byte[] y, int sizeY, int sizeU, int sizeV, int width);

    /**
     * Takes a RenderMode constant.
     */
    public abstract void setLocalRenderMode(int renderMode);

    /**
     * Takes a VideoMirrorMode constant.
     */
    public abstract void setLocalVideoMirrorMode(int mode);

    /**
     * Set the video capture rotation
     */
    public abstract void setVideoCaptureOrientation(AestronOrientation rotation);


    /*
     * @param enabled {@code true}: Enable the local video capturer.
     * {@code false}: (Default) Disable the local video capturer.
     */
    public abstract void enableLocalVideo(boolean enabled);

    /**
     * Stops/Resumes sending the local video stream.
     *
     * @param mute Enables/Disables the local video capture.
     * <ul>
     * <li>true: disable the local video function, that is, to stop
     * local video capture and stop transmission.</li>
     * <li>false: enable the local video function, that is, to start local video
     * capture and transmission (default)</li>
     * </ul>
     */
    public abstract void muteLocalVideoStream(boolean mute);

    /**
     * Stops or starts receiving a remote video stream.
     *
     * @param uid Specifies the ID of the user whose video is to be received.
     * @param mute Whether to receive the specified remote user's video stream. {@code true}: Does not
     * receive the specied user's video stream. {@code false}: (Default) Receives the specified
     * user's video stream.
     * @return Within my understanding, when you called this API, it just act like the same the client
     * leave the startRender for "uid".
     */
    public abstract int muteRemoteVideoStream(long uid, boolean mute);

    /*
     * Stops or starts receiving all remote video stream.
     *
     * @param mute {@code true}: Does not receive the remote video stream. {@code false}: (Default)
     * Receives the remote video stream.
     */
    public abstract int muteAllRemoteVideoStreams(boolean mute);

    /**
     * switch camera front or back
     */
    public abstract void switchCamera();

    /*
     * @return The device is supporting the flash light or not.
     */
    public abstract boolean isCameraTorchSupported();

    /*
     * @param isTorchOn {@code true}: Turn on the flashlight. {@code false}: Turn off the flashlight.
     */
    public abstract void setCameraTorchOn(boolean isTorchOn);

    /*
     * @param enable true means open it.
     */
    public abstract void enableBeautyMode(boolean enable);

    /**
     * Reports whether a BeautyType feature is suggested for this device.
     */
    public abstract boolean isSuggestBeautyTypeEnable(int type);

    /**
     * setBeautifySmoothSkin
     *
     * @param base 美肤级别
     */
    public abstract void setBeautifySmoothSkin(int base);

    /**
     * setBeautifyWhiteSkin
     *
     * @param filePath 美白滤镜文件地址，要使用 GPUImage 的 framework 包
     * @param base 美白级别
     */
    public abstract void setBeautifyWhiteSkin(String filePath, int base);

    /**
     * setBeautifyFilter
     *
     * @param filterPath 滤镜文件的路径，要使用 GPUImage 的 framework 包
     * @param friLevel 滤镜强度
     */
    public abstract void setBeautifyFilter(String filterPath, int friLevel);

    /**
     * enableVenusEngine
     *
     * @param authorization 单机版证书
     */
    public abstract void enableVenusEngine(String authorization);

    /**
     * setBeautifyBigEye
     *
     * @param base 大眼级别
     */
    public abstract void setBeautifyBigEye(int base);

    /**
     * setBeautifyThinFace
     *
     * @param base 瘦脸级别
     */
    public abstract void setBeautifyThinFace(int base);

    /**
     * setSticker
     *
     * @param stickerPath 特效文件路径
     */
    public abstract void setSticker(String stickerPath);

    /**
     * Requests the number of faces, and returns nothing directly.
     */
    public abstract void getFaceNum();

    /**
     *  switchVideoMode 视频模式切换
     * @param isVideoMode true为视频直播模式, false为语音场景模式
     */
    @Deprecated
    public abstract void switchVideoMode(boolean isVideoMode);

    /**
     * Deprecated release of beauty resources.
     */
    @Deprecated
    public abstract void releaseBeautyResource();

    /**
     *  (美颜无关) 【观看端】已经 joinChannel 调用【使用者必须调用】
     */
    public abstract void clearRenderView();

    /**
     * (美颜无关) snapshot 下拉拉流时的截屏
     * @param scaleMode 0:VideoUtilsCanvas.SCALE_ASPECT_FIT, 1:VideoUtilsCanvas.SCALE_ASPECT_FILL
     * @return 是否截屏成功
     */
    @Deprecated
    public abstract boolean snapshot(int scaleMode, OutputStream output);

    /** Destroys the IAVEngine and releases the resources and thread. */
    public abstract void release();

    /**
     * Returns the SDK version string.
     */
    public abstract String getSdkVersion();

    /**
     * Turns debug mode on or off.
     */
    public abstract void enableDebug(boolean enable);

    /**
     * Replaces the logger that the SDK uses.
     */
    public abstract void setLogger(Log.ILog iLog);

    public abstract Log.ILog getLogger();

    /**
     * Prints the debug information of SDK.
     *
     * @return The debug information of SDK.
     */
    public abstract String printDebugInfo();

    /**
     * Gets the debug information of SDK for check with Map.
     *
     * @return The debug information of SDK.
     */
    public abstract Map<String, Object> getDebugInfo();

    /**
     * Returns the developer mock hook.
     */
    public abstract IDeveloperMock  getDeveloperMock();

    /** Enable the inearMonitoring */
    public abstract void enableInEarMonitoring(boolean enabled);

    /** you should call this after you enableInEarMonitoring */
    public abstract void setInEarMonitoringVolume(int volume);

    /** Register the original audio data for Native. */
    public abstract int registerNativeAudioFrameObserver(long nativeObserverHandle);

    /**
     *set local VoiceChanger
     *interface is valid after join succeed
     *
     * @param changerType voice changer type, see {@link AVEngineConstant.VoiceChangerType}
     */
    public abstract int setLocalVoiceChanger(int changerType);

    /**
     *set local voice reverb preset
     *interface is valid after calling {@link #joinChannel}
     *
     * @param reverbType AUDIO_REVERB_OFF = 0 -- turn off voice reverb
     *AUDIO_REVERB_CONCERT = 1; -- turn on concert reverb
     *AUDIO_REVERB_STUDIO = 2; -- turn on studio reverb
     *AUDIO_REVERB_KTV = 3; -- turn on ktv reverb
     *AUDIO_REVERB_CHURCH = 4; -- turn on church reverb
     *AUDIO_REVERB_CLUB = 5; -- turn on club reverb
     *AUDIO_REVERB_BATHROOM = 6; -- turn on bathroom reverb
     */
    public abstract int setLocalVoiceReverbPreset(int reverbType);

    /**
     * Gets the playback volume of soundeffect files.
     *
     * @return The playback volume. The value ranges from 0.0 to 1.0.
     */
    public abstract double getEffectsVolume();

    /**
     * Sets the playback volume of soundeffect files.
     *
     * @param volume The playback volume. The value ranges from 0.0 to 1.0.
     * @return
     */
    public abstract int setEffectsVolume(double volume);

    /**
     * Sets the volume of a soundeffect file.
     * @param soundId The audio ID of the soundeffect file.
     * @param volume The playback volume. The value ranges from 0.0 to 1.0.
     * @return
     */
    public abstract int setVolumeOfEffect(int soundId, double volume);

    /**
     * Play specified sound effect file for remote and local playback
     * @param soundId - sound id，remember the unique for every sound.
     * @param filePath - sound effect file path
     * @param loopcount - number of sound effect loops. -1 Indicates loop playback
     * @param pitch - Pitch
     * @param pan - Direction of the sound
     * @param gain - Sound effect volume
     * @param publish - Whether to publish the sound effect to remote users
     * @param loopback - Whether to play the sound effect locally
     * @return
     */
    public abstract int playEffect(int soundId, String filePath, int loopcount, double pitch, double pan, double gain, boolean publish, boolean loopback);

    /**
     * Stop playing a specified sound effect file.
     * @param soundId - sound id，remember the unique of every sound standby the  effect.
     * @return
     */
    public abstract int stopEffect(int soundId);


    /**
     * @return - Stops all soundeffect files.
     */
    public abstract int stopAllEffects();

    /**
     * Loads a sound effect file to memory.
     *
     * @param path File path of the soundeffect. 1. The supported file path formats include: absolute path, asset path (file:///), and URI path (content://). 2. On the Android platform, do not put your audio files in the /res/raw path. This is because the /res/raw path does not have a file directory, and therefore cannot be accessed by the APIs.
     * @return
     */
    public abstract int preloadEffect(int soundId, String path);

    /**
     * Releases a soundeffect file from memory.
     *
     * @param soundId The audio ID of the soundeffect file
     * @return
     */
    public abstract int unloadEffect(int soundId);

    /**
     * Pauses playing a specified sound effect file.
     * @param soundId - sound id
     * @return
     */
    public abstract int pauseEffect(int soundId);

    /**
     * Pauses all soundeffect files.
     *
     * @return
     */
    public abstract int pauseAllEffects();

    /**
     * Resumes playing a specified soundeffect file.
     *
     * @param soundId The audio ID of the soundeffect file.
     * @return
     */
    public abstract int resumeEffect(int soundId);

    /**
     * Resumes playing all soundeffect files.
     */
    public abstract int resumeAllEffects();

    /**
     * Gets the duration of soundeffect files.
     *
     * @param soundId The audio ID of the soundeffect. Each audio has a unique ID.
     * @return
     *   >0: The playback duration of the audio (ms)
     *   <0: Failed.
     */
    public abstract int getEffectFileDuration(int soundId);

    /**
     * Gets the playback progress of soundeffect files.
     *
     * @param soundId The audio ID of the soundeffect file.
     * @return
     *   >0: The playback progress (ms)
     *   <0: Failed.
     */
    public abstract int getCurrentEffectFilePlayPosition(int soundId);

    /**
     * Sets the playback progress of soundeffect files.
     *
     * @param soundId The audio ID of the soundeffect.
     * @param pos: The playback progress (ms)
     * @return
     */
    public abstract int setCurrentEffectFilePlayPosition(int soundId, int pos);


    /**
     * @param interval The interval for calling {@link IAudioManagerEx#onEventAudioVolumeIndication} callback.
     * @param smooth The sensitivity of the volume indicator.int t The value ranges between 0 and 10.The greater value indicate a more sensitive indicator
     */
    public abstract void enableAudioVolumeIndication(int interval, int smooth);

    /**
     * Calling API，If using this function you need call it before JoinChannel.
     *
     * @param enable Whether to enable log upload: <ul>
     *               <li>true: Enables</li>
     *               <li>false: Don't enables</li></ul>
     *
     */
    public abstract void enableUploadLog(boolean enable);

    /**
     * Manually upload latest one day's logs to the server
     *
     * @param callBack
     */
    public abstract void uploadLog(IUpLoadLogCallBack callBack);



    /**
     * Deprecated; enableFirstVideoFrameForMute is the option that avoids clearing this flag by
     * hand.
     */
    @Deprecated
    /**
     * clear the flag of first frame received callback
     * You must call this function to reset the first frame received callback if you call
     * muteRemoteVideoStream(uid, true)/startPreview()/stopPreview().
     * This function must not be called frequently.
     *
     * @param uid
     */
    public abstract void clearFirstVideoFrameFlag(long uid);

    /**
     * control whether onFirstVideoReceived() callback is called following the muteRemoteVideoStream(uid, false),startPreview(),stopPreview() called.
     * After this function set to be true, user could always receive the onFirstVideoReceived() callback after the specific behavior:
     *
     * 1. The specific uid's remote video stream is muted by calling IAVEngine.muteRemoteVideoStream(uid, true);
     * 2. Calling IAVEngine.stopPreview() while preview is on. It will return when use publish agent.
     * 3. IAVEngine.leaveChannel().
     *
     * @param enabled - true: user will always receive onFirstVideoReceived when new video-stream come after above behavior.
     *                  false: defaultly the callback involved, and at this time, you can call function IAVEngine.clearFirstVideoFrameFlag manually to clear the callback flag.
     */
    public abstract void enableFirstVideoFrameForMute(boolean enabled);
}
