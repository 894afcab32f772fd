package sg.bigo.opensdk.api;

/**
 * Shared integer and enum constants that the engine methods take as arguments or report back, with
 * each nested group forming its own small value space.
 */
public interface AVEngineConstant {

    /**
     * Role codes for setClientRole; the audience role is 0, and the setClientRole documentation
     * names it as the default.
     */
    interface ClientRole {
        int ROLE_AUDIENCE = 0;
        int ROLE_BROADCAST = 1;
    }

    /**
     * Channel profile codes for setChannelProfile; COMMUNICATION is 0, and setChannelProfile's
     * documentation names it as the default.
     */
    interface ChannelProfile {
        int COMMUNICATION = 0;
        int LIVE_BROADCASTING = 1;
    }

    /**
     * Audio quality levels, with the lower value meaning the lighter setting.
     */
    interface AudioQuality {
        int FLUENT = 0;
        int HD = 1;
    }

    /**
     * Render modes: FIT_CENTER keeps the whole frame visible, while CENTER_CROP fills the view and
     * can cut off edges.
     */
    interface RenderMode {
        int FIT_CENTER = 0;
        int CENTER_CROP = 1;
    }

    /**
     * Legacy resolution codes; these are protocol values rather than pixel counts, so keep them
     * unchanged even though the group is deprecated.
     */
    @Deprecated
    interface MaxResolutionTypes {
        /**
         * ratio is 16:9
         */
        int MR_1280x720 = 0x2e;
        /**
         * ratio is 16:9
         */
        int MR_960x540 = 0x2f;
        /**
         * ratio is 16:9
         */
        int MR_854x480 = 0x30;
        /**
         * ratio is 16:9
         */
        int MR_640x360 = 0x31;
        /**
         * ratio is 16:9
         */
        int MR_480x270 = 0x32;
        /**
         * ratio is 16:9
         */
        int MR_320x180 = 0x33;
        /**
         * ratio is 3:4
         */
        int MR_MC_3to4 = 0x34;
        /**
         * ratio is 5:6
         */
        int MR_MC_5to6 = 0x35;
        /**
         * ratio is 7:9
         */
        int MR_MC_7to9 = 0x36;
    }

    /**
     * Legacy frame rate values, where each constant's value equals its frames per second.
     */
    @Deprecated
    interface FrameRate {
        int FPS_1 = 1;
        int FPS_7 = 7;
        int FPS_10 = 10;
        int FPS_15 = 15;
        int FPS_24 = 24;
        int FPS_30 = 30;
    }

    /**
     * Encoder presets as width, height and code rate in bits per second; for example, the 1280x720
     * preset asks for 1,400,000 bps, which is 1.4 Mbps.
     */
    enum VideoEncoderConfiguration {
        CONFIG_1280_720_1400000(1280, 720, 1400000),
        CONFIG_960_540_1200000(960, 540, 1200000),
        CONFIG_854_480_1050000(854, 480, 1050000),
        CONFIG_640_360_800000(640, 360, 800000),
        CONFIG_480_270_450000(480, 270, 450000),
        CONFIG_320_180_350000(320, 180, 350000),
        /**
         * Two presets can share a resolution and differ only in rate: 480x270 appears at both
         * 450000 and 375000, so pick the constant by its name and not by its size.
         */
        CONFIG_480_270_375000(480, 270, 375000),
        CONFIG_320_180_240000(320, 180, 240000),
        CONFIG_320_180_160000(320, 180, 160000);

        /**
         * These fields are public and non-final, so any caller can change a preset for the whole
         * process.
         */
        public int width;
        public int height;
        public int codeRate;

        VideoEncoderConfiguration(int width, int height, int codeRate) {
            this.width = width;
            this.height = height;
            this.codeRate = codeRate;
        }
    }

    /**
     * Connection states reported by getConnectionState, with RECONNECTING and FAILED following
     * after CONNECTED.
     */
    interface ConnectState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int RECONNECTING = 3;
        int FAILED = 4;
    }

    /**
     * Mirror modes for setLocalVideoMirrorMode; AUTO is 0.
     */
    interface VideoMirrorMode {
        int AUTO = 0;
        int ENABLE = 1;
        int DISABLE = 2;
    }

    /**
     * Local video stream states; the values start at 1 and there is no 0 state here.
     */
    interface LocalVideoStreamState {
        /**
         * 1: The local video capturer is capturing.
         */
        int CAPTURING = 1;
        /**
         * 2: The app does not have permission to use the camera.
         */
        int DEVICE_NO_PERMISSION = 2;
    }

    /**
     * Audio profiles passed as the first argument of setAudioProfile.
     */
    interface AudioProfileConfigValue {

        int AUDIO_PROFILE_DEFAULT = 0;
        int AUDIO_PROFILE_SPEECH_STANDARD = 1;
        int AUDIO_PROFILE_MUSIC_STANDARD = 2;
        int AUDIO_PROFILE_MUSIC_STANDARD_STEREO = 3;
        int AUDIO_PROFILE_MUSIC_HIGH_QUALITY = 4;
        int AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO = 5;

    }

    /**
     * Audio scenarios passed as the second argument of setAudioProfile.
     */
    interface AudioScenarioType {
        /**
         * Default: Sampling rate is 32 kHz.
         * Auto-select audio route for the current player.
         */
        int AUDIO_SCENARIO_DEFAULT = 0;
        /**
         * Entertaiment scenario for the chatroom: Frequent change of communication audio route and frequent
         * involvement of hands-free, resulting in long delay of switching audio routes.
         * Sampling rate is 32 kHz.
         * Auto-select audio route for the current player
         */
        int AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT = 1;
        /**
         * Education scenario: mainly speech.
         * Under this scenario, a specially enhanced audio algorithm will be applied to ensure smoothness and stability
         * in weak network conditions.
         * Sampling rate is 32 kHz.
         * Auto-select audio route for the current player
         */
        int AUDIO_SCENARIO_EDUCATION = 2;
        /**
         * Game-streaming scenario: mainly music.
         * It is recommended to use highendDevice when turning on an external sound card
         * Sampling rate is 48 kHz.
         * Auto-select audio route for the stream push end player
         */
        int AUDIO_SCENARIO_GAME_STREAMING = 3;
        /**
         * Show Room scenario.
         * Sampling rate is 48 kHz.
         * Always use speakerphone for all audio.
         */
        int AUDIO_SCENARIO_SHOWROOM = 4;
        /**
         * Gaming scenario for the chatroom.
         * Mic is always turned on.
         * It is recommended to use HighendDevice when turning on an external sound card.
         * Sampling rate is 48 kHz.
         * Auto-select audio route for the current player.
         */
        int AUDIO_SCENARIO_CHATROOM_GAMING = 5;
        /**
         * Meeting scenario.
         */
        int AUDIO_SCENARIO_MEETING = 6;

    }

    /**
     * Mixing event codes in the 710 range; 712 is not defined.
     */
    interface AudioEventMixingState {
        /**
         * 710 Music is played successfully
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_PLAY = 710;
        /**
         * Reported when mixing is paused.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_PAUSED = 711;
        /**
         * 713 Music file is stopped now.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_STOPPED = 713;
        /**
         * 714 Music file is occurred errors now.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_ERROR = 714;

        /**
         * 715 Music file mixing progress, update per second.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_PROGRESS = 715;
    }

    /**
     * Mixing reason codes in the 701 to 706 range; these sit next to the 710-range event codes and
     * must not overlap with them.
     */
    interface AudioEventMixingResaonCode {
        /**
         * 701    Open the music file fails.
         */
        int MEDIA_ENGINE_AUDIO_ERROR_MIXING_OPEN = 701;
        /**
         * 702    The music file is too frequently.
         */
        int MEDIA_ENGINE_AUDIO_ERROR_MIXING_TOO_FREQUENT = 702;
        /**
         * 703    The playback is interrupted.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_INTERRUPTED_EOF = 703;
        /**
         * 704    Music is already played to the end.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_ENDOFFILE = 704;
        /**
         * 705    Stop playback of a music file.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_ACTIVESTOP = 705;
        /**
         * 706    Length of short sound playback exceed the limit.
         */
        int MEDIA_ENGINE_AUDIO_EVENT_EFFECT_NUM_FULL = 706;
    }

    /**
     * Equalizer band indices 0 to 9, one for each octave from 31 Hz up to 16 kHz.
     */
    interface AudioEqBand {
        /**
         * 31 Hz - Low frequency equalization band 0
         */
        int AUDIO_EQUALIZATION_BAND_31 = 0,
        /**
         * 62 Hz - Low frequency equalization band 1
         */
        AUDIO_EQUALIZATION_BAND_62 = 1,
        /**
         * 125 Hz - Low frequency equalization band 2
         */
        AUDIO_EQUALIZATION_BAND_125 = 2,
        /**
         * 250 Hz - Middle frequency equalization band 3
         */
        AUDIO_EQUALIZATION_BAND_250 = 3,
        /**
         * 500 Hz - Middle frequency equalization band 4
         */
        AUDIO_EQUALIZATION_BAND_500 = 4,
        /**
         * 1 KHz - Middle frequency equalization band 5
         */
        AUDIO_EQUALIZATION_BAND_1K = 5,
        /**
         * 2 KHz - Middle frequency equalization band 6
         */
        AUDIO_EQUALIZATION_BAND_2K = 6,
        /**
         * 4 KHz - High frequency equalization  band 7
         */
        AUDIO_EQUALIZATION_BAND_4K = 7,
        /**
         * 8 KHz - High frequency equalization  band 8
         */
        AUDIO_EQUALIZATION_BAND_8K = 8,
        /**
         * 16 KHz - High frequency equalization  band 9
         */
        AUDIO_EQUALIZATION_BAND_16K = 9;
    }

    /**
     * Equalizer presets, where 0 turns equalization off.
     */
    interface AudioEqType {
        /**
         * Turn off equalization
         */
        int AUDIO_EQUALIZER_OFF = 0;
        /**
         * Turn on soft equalization
         */
        int AUDIO_EQUALIZER_SOFT = 1;
        /**
         * Turn on super bass equalization
         */
        int AUDIO_EQUALIZER_SUPERBASS = 2;
    }

    /**
     * Reverb presets for setLocalVoiceReverbPreset, where 0 turns reverb off.
     */
    interface AudioReverbType {
        /**
         * Turn off reverb
         */
        int AUDIO_REVERB_OFF = 0;
        /**
         * Turn on the concert reverb
         */
        int AUDIO_REVERB_CONCERT = 1;
        /**
         * Turn on the studio reverb
         */
        int AUDIO_REVERB_STUDIO = 2;
        /**
         * Turn on the ktv reverb
         */
        int AUDIO_REVERB_KTV = 3;
        /**
         * Turn on the church reverb
         */
        int AUDIO_REVERB_CHURCH = 4;
        /**
         * Turn on the club reverb
         */
        int AUDIO_REVERB_CLUB = 5;
        /**
         * Turn on the bathroom reverb
         */
        int AUDIO_REVERB_BATHROOM = 6;

    }

    /**
     * Reverb parameter keys; the unit and the allowed range of each key are given beside it.
     */
    interface AudioReverbKey {
        /**
         * (dB, [-20,10]): The level of the dry signal
         */
        int AUDIO_REVERB_DRY_LEVEL = 0,
        /**
         * (dB, [-20,10]) The level of the early reflection signal (wet signal)
         */
        AUDIO_REVERB_WET_LEVEL = 1,
        /**
         * (dB, [-20,10]) Room size of the reflection
         */
        AUDIO_REVERB_ROOM_SIZE = 2,
        /**
         * (ms, [0,200]) Length of the initial delay of the wet signal in ms
         */
        AUDIO_REVERB_WET_DELAY = 3,
        /**
         *([0,100]The reverberation strength
         */
        AUDIO_REVERB_STRENGTH = 4;
    }

    /**
     * Voice changer presets for setLocalVoiceChanger, where 0 turns the changer off.
     */
    interface VoiceChangerType {
        /**
         * turn off voice changer
         */
        int VOICE_CHANGER_OFF = 0;
        /**
         * old man
         */
        int VOICE_CHANGER_OLDMAN = 1;
        /**
         * babyBoy
         */
        @SuppressWarnings("SpellCheckingInspection")
        int VOICE_CHANGER_BABYBOY = 2;
        /**
         * Babygirl
         */
        int VOICE_CHANGER_BABYGIRL = 3;
        /**
         * Zhu Bajie
         */
        int VOICE_CHANGER_PIGSY = 4;
        /**
         * ethereal
         */
        int VOICE_CHANGER_ETHEREAL = 5;
        /**
         * The Hulk
         */
        int VOICE_CHANGER_HULK = 6;
        /**
         * monster
         */
        int VOICE_CHANGER_MONSTER = 7;
        /**
         * robot
         */
        int VOICE_CHANGER_ROBOT = 8;
        /**
         * alien
         */
        int VOICE_CHANGER_ALIEN = 9;
    }

    /**
     * Categories of statistics reports.
     */
    interface StatReportType {

        int TYPE_LBS = 1;
        int TYPE_CHANNEL = 2;
        int TYPE_LBS_PROTO_QUALITY = 3;
    }

    /**
     * Frame pixel formats: values 0 to 2 are CPU buffers, and 3 and 4 are GL texture kinds.
     */
    interface PixelFormat {

        int I420 = 0;
        int NV21 = 1;
        int RGBA = 2;
        int TEXTURE_2D = 3;
        int TEXTURE_OES = 4;
    }

    /**
     * Beauty feature kinds accepted by isSuggestBeautyTypeEnable.
     */
    interface BeautyType {
        int FILTER = 0;
        int SKIN = 1;
        int SHAPE = 2;
        int STICKER = 3;
    }

    /**
     * States of RTMP streaming.
     */
    interface RtmpStreamingState {
        int IDLE = 0;
        int RUNNING = 1;
        int FAILURE = 2;
    }

    /**
     * Error codes for RTMP streaming, where 0 means success.
     */
    interface RtmpStreamingErrorCode {
        int OK = 0;
        int INVALID_PARAMETERS = 1;
        int INTERNAL_SERVER_ERROR = 2;
    }

    /**
     * Network type codes; 5G is 6, after UnKnow at 5, so these codes are not sorted by generation.
     */
    interface NetType {
        int Unavailable = 0;
        int Type_Wifi = 1;
        int Type_2G = 2;
        int Type_3G = 3;
        int Type_4G = 4;
        int UnKnow = 5;
        int Type_5G = 6;
    }

    /**
     * Kick reason codes, all negative.
     */
    interface KickReason {
        // 广播踢人, 只针对公平直播房间
        /**
         * 以比赛形式的直播房被公平踢人
         */
        int KICK_BY_BROADCAST = -1;
        /**
         * 房间被设置为私有的，有人尝试进入这个房间，则被踢
         * 房主或者管理员进房会自动解除该状态
         */
        int KICK_BY_ROOMPRIVATED = -2;
        /**
         * 进房时在黑名单中，则被踢
         */
        int KICK_BY_BLACKLIST = -3;
        /**
         * 后台广播踢所有主播，观众不会收到
         */
        int KICK_BY_BROADCASTKICKALL = -4;

    }

    // channel error code
    interface ErrorCode {
        /**
         * Channel error codes are 0 or negative; deprecated values stay reserved so that the
         * numbers are never reused.
         */
        int ERR_NONE = 0;
        int ERR_TIMEOUT = -1;
        int ERR_PROTO_FAILE = -2;
        int ERR_ROOM_INVALID = -3;

        @Deprecated
        int ERR_ROOM_OPERATE = -4;
        @Deprecated
        int ERR_IN_BLACKLIST = -5;
        @Deprecated
        int ERR_NOT_IN_WHITELIST = -6;
        @Deprecated
        int ERR_BLOCKED_BY_HOST = -7;
        @Deprecated
        /**
         * kick/mute player without whitelist
         */
        int ERR_NO_WHITELIST = -8;
        @Deprecated
        int ERR_REMOVE_SELF = -9;

        int ERR_ALREADY_IN_CHANNEL = -10;
        int ERR_CHANNEL_STATE_INVALID = -11;
        int ERR_MEDIA_RECORDER_DEVICE = -12;
        int ERR_MEDIA_AUDIO_RECORD_INIT = -13;
        int ERR_OPEN_CAMERA = -14;

        int ERR_GROUP_NOT_FOUND = -15;
        int ERR_TOKEN_INVALIDED = -16;
        int ERR_CHANNEL_PROFILE_NOT_SUPPORT = -17;
        int ERR_INVALID_ARGUMENT = -18;
        int ERR_NOT_INCHANNEL = -19;
        int ERR_SET_CLIENTROLE = -20;
    }

    /**
     * Result codes of log upload
     */
    interface UploadLogResultCode {
        /**
         * 0: Success.
         */
        int CODE_SUCCESS = 0;
        /**
         * 1: Network unavialiable.
         */
        int CODE_NETWORK_UNAVIALIABLE = 1;
        /**
         * 2: Get token error.
         */
        int CODE_GET_TOKEN_ERROR = 2;
        /**
         * 3: Upload log file error.
         */
        int CODE_UPLOAD_FILE_ERROR = 3;
        /**
         * 4: Report uplic log contex to server error.
         */
        int CODE_REPORT_ERROR = 4;
        /**
         * 5: Uploading.
         */
        int CODE_UPLOADING = 5;
        /**
         * 6: Log upload disabled.
         */
        int CODE_UPLOAD_LOG_DISABLE = 6;
    }

    /**
     * Audio output routing.
     */
    interface AudioRouteType {
        /**
         * The default audio route. The system automatically uses headset, earpiece, or speakerphone in the following order of descending priority:
         * 1. Headset
         * 2. Earpiece
         * 3. Bluetooth headset
         * 4. Speakerphone
         */
        int AUDIO_ROUTE_DEFAULT = -1;

        /**
         * The audio signal is routed to the headset.
         */
        int AUDIO_ROUTE_HEADSET = 0;
        /**
         * The audio signal is routed to the earpiece.
         */
        int AUDIO_ROUTE_EARPIECE = 1;

        /**
         * The audio signal is routed to the headset with no microphone.
         */
        int AUDIO_ROUTE_HEADSETNOMIC = 2;
        /**
         * The audio signal is routed to the speakerphone.
         */
        int AUDIO_ROUTE_SPEAKERPHONE = 3;

        int AUDIO_ROUTE_LOUDSPEAKER = 4;

        /**
         * The audio signal is routed to the Bluetooth headset.
         */
        int AUDIO_ROUTE_HEADSETBLUETOOTH = 5;

    }
}
