/*
 * Wraps the media engine behind one object: bind() builds all process-wide audio and native state
 * synchronously through createSdk and then binds YYMediaService asynchronously, while release()
 * tears both down again. Between those calls most public methods first pass checkSdkCreated and
 * then forward to the YYMediaInterface, and some also write the AudioDeviceManager, its static
 * sub-managers, SdkConfig or SdkEnvironment directly. Those statics are shared across the process,
 * so after releaseSdk nulls them, each method's own null checks and default return values decide
 * what a late call does. Several settings (caller flag, live host, profile, scenario, app type,
 * VoIP flag) are stored even before creation so that createSdk or a later call can apply them.
 * Service callbacks arrive later, and the bound listener is only told after the interface has
 * received the service.
 */
package com.ralbevan.mobile.mediasdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Pair;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.LorlaTorData;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.AudioProfileType;
import com.ralbevan.mobile.util.AudioScenarioType;
import com.ralbevan.mobile.util.MicconnectMode;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.SessionType;

import app.audio2.AudioConfigState;
import app.audio2.AudioDeviceManager;
import app.audio2.AudioFocusManager;
import app.audio2.AudioHeadsetDetector;
import app.audio2.AudioVolumeController;
import app.audio2.AudioVolumeInfo;
import app.audio2.BluetoothController;
import sdk.core.media.audio.MediaAudioCmd;
import audio.play.AudioPlayConfig;
import sdk.device.DeviceUtils;
import sdk.device.SdkConfig;
import app.log.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class YYMedia {
    
    public static final String TAG = "YYMedia";
    
    public static final int OP_RESET_SERVER_LIST = 305;
    public static final int OP_ADD_SERVER_LIST = 301;
    
    /**
     * Status and operation codes are plain int constants rather than an enum, so the numbers
     * themselves are the contract with whatever receives them. The numbering has gaps and is
     * declared out of order (920 sits further down, between 919 and 921), so a new code must be
     * checked against the whole list to avoid a collision.
     */
    public static final int MEDIA_SERVER_CONNECTED = 901;
    public static final int MEDIA_SERVER_CONNECTED_TCP = 902;
    public static final int MEDIA_SERVER_CONNECTING = 903;
    public static final int MEDIA_SERVER_CONNECT_FAIL = 904;
    public static final int MEDIA_P2P_CONNECTED = 905;
    public static final int MEDIA_P2P_DISCONNECTED = 906;
    public static final int MEDIA_PEER_CONNECTED = 909;
    public static final int MEDIA_PEER_NOT_ALIVE = 910;
    public static final int MEDIA_PEER_BECOME_ALIVE = 911;
    public static final int MEDIA_RECORDER_DEVICE_ERROR = 912;
    public static final int MEDIA_FIRST_VOICE_RECEIVED = 913;
    public static final int MEDIA_AUDIO_RECORD_ALL_ZERO = 914;
    public static final int MEDIA_NO_VOICE_PLAYED = 915;
    public static final int MEDIA_VOICE_PLAYED = 916;
    public static final int MEDIA_VOICE_QUALITY_LOW = 917;
    public static final int MEDIA_VOICE_QUALITY_NORMAL = 918;
    public static final int MEDIA_AUDIO_RECORD_STARTED = 919;

    public static final int MEDIA_RESET_AUDIO_RECORD_ALL_ZERO = 921;
    public static final int MEDIA_FIRST_FRAME_PLAYED = 922;
    public static final int MEDIA_FIRST_FRAME_ARRIVED = 923;
    public static final int MEDIA_FIRST_PACKET_SENDED = 924; 
    public static final int MEDIA_USER_INACTIVE = 925; 
    public static final int MEDIA_USER_REACTIVE = 926; 
    public static final int MEDIA_PLAY_RECORD_PROCESS_DONE = 927; 

    // join channel related
    public static final int MEDIA_CONNECT_ERROR = 928; 
    public static final int MEDIA_REDIRECT_DIRECTORIP = 929; 
    public static final int MEDIA_LOGIN_DIRECTOR_RES = 930; 
    public static final int MEDIA_AUDIO_RECORD_INITFAILED = 931;

    public static final int OP_SUCCESS_MS_IP_REPORT = 1001;
    public static final int OP_FAIL_MS_IP_REPORT = 1002;
    public static final int OP_MEDIA_AUDIO_FLAG_REPORT = 1003;
    public static final int OP_MEDIA_MIC_INFO_UPDATE = 1004;
    public static final int OP_MEDIA_ROOM_USER_LIST = 1005;
    public static final int OP_MEDIA_ENABLE_MIC_RES = 1006;
    public static final int OP_MEDIA_ENABLE_MIC_FAILED = 1007;
    public static final int OP_MEDIA_GET_ROOM_USER_LIST_FAILED = 1008;
    public static final int OP_MEDIA_KICKED = 1009;
    public static final int OP_MEDIA_RECV_EXTRA_DATA = 1010;


    public static final int MEDIA_REGET_MS_LIST = 920;

    public static final int EARPIECE = 0;
    public static final int LOUDSPEAKER = 1;

    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_UNKNOWN = 5;

    /**
     * The end-of-file and stop-called reasons are 0 and 1, and only the file-format failure is
     * negative, so a check for "stopped by error" is a test for a value below zero.
     */
    public static final int KARAOKE_STOP_REASON_INVALID_FILE_FORMAT = -1;
    public static final int KARAOKE_STOP_REASON_END_OF_FILE = 0;
    public static final int KARAOKE_STOP_REASON_STOP_WAS_CALLED = 1;

    /**
     * Selects which SdkEnvironment directory setFileOutputDir writes. Any other type value leaves
     * both directories unchanged.
     */
    public static final int OUTPUT_DEBUG = 0;
    public static final int OUTPUT_CONFIG = 1;
    
    // for audio stat
    public static final int AUDIO_STAT_RECORD_DATA = 0;
    public static final int AUDIO_STAT_SEND_TO_MS_BY_BYTES = 1;
    public static final int AUDIO_STAT_SEND_TO_MS_BY_PACKETS = 2;
    public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_BYTES = 3;
    public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_PACKETS = 4;
    public static final int AUDIO_STAT_LOSS_FROM_MS_BY_PACKETS = 5;
    public static final int AUDIO_STAT_LOSS_BETWEEN_RECORD_ENCODED = 6;
    
    public static final int AUDIO_STAT_RTT_MS_MAX = 7;
    public static final int AUDIO_STAT_RTT_MS_MIN = 8;
    public static final int AUDIO_STAT_RTT_MS_AVG = 9;
    
    public static final int AUDIO_STAT_JITTER_MAX = 10;
    public static final int AUDIO_STAT_JITTER_MIN = 11;
    public static final int AUDIO_STAT_JITTER_AVG = 12;

    public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_BYTES = 13;
    public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_PACKETS = 14;
    public static final int AUDIO_STAT_MS_IP = 15;

    /**
     * Static, so it is shared by every instance and survives release(). When true, checkSdkCreated
     * throws IllegalStateException instead of returning false, which turns every guarded call made
     * before bind or after release into an exception. setDebugMode is the only writer shown.
     */
    private static boolean sIsDebug = false;

    /**
     * The three version getters feed the build info handed to native code in createSdk and the
     * creation log, so they must change together.
     */
    public static String getVersion() {
        return "1.0.47";
    }

    public static String getVersionTag() {
        return "release-build";
    }

    public static int getVersionCode() {
        return 5416;
    }
    

    /**
     * Used for the files directory, the audio system service, registering the headset receiver and
     * binding or unbinding the service. It is never cleared by release.
     */
    private Context mContext = null;
    /**
     * Handed to YYMediaInterface.onCreate in createSdk, so a value set through setAppType before
     * bind shapes creation; after creation setAppType also forwards it.
     */
    public AppType mAppType = AppType.Unknown;
    public AppSubType mAppSubType = AppSubType.Unknown;
    
    /**
     * Profile and scenario are held as enum ordinals, and updateCommunicationMode compares
     * mAudioScenario against ordinals, so reordering AudioScenarioType constants silently changes
     * which branch a stored value takes.
     */
    public int mAudioProfile = AudioProfileType.AUDIO_PROFILE_DEFAULT.ordinal();
    public int mAudioScenario = AudioScenarioType.AUDIO_SCENARIO_DEFAULT.ordinal();
    public boolean mIsLiveMode = false;
    /**
     * Set when the service connects with a YYMediaService.LocalBinder and cleared on
     * disconnection; checkService requires both this and mIsBound before using it.
     */
    private YYMediaService mServiceImpl = null;
    
    /**
     * Non-null only from createSdk until releaseSdk. It is read from the background threads
     * started in setPlayerRole, and volatile makes the assignment made on the creating thread
     * visible to them.
     */
    private volatile YYMediaInterface mMediaInterface = null;
    
    // ADM and message handler
    private AudioDeviceManager mADM = null;
    /**
     * Created in createSdk and passed to YYMediaInterface, so native events reach listeners
     * through it. The listener setters store callbacks here, and releaseSdk shuts it down and
     * nulls it, which drops every registered listener.
     */
    private MediaMessageHandler mMessageHandler = null;
        
    public static int netType = 0;
    /**
     * The guard behind checkSdkCreated. It is set at the end of createSdk even when onCreate
     * reports failure, and cleared only by releaseSdk; releaseSdkForResident leaves it set.
     */
    private boolean mIsSdkCreated = false;
    /**
     * Remembered so that createSdk can push it right after onCreate; a value set through
     * setLiveVideoHost before bind therefore still reaches the interface.
     */
    private boolean mIsLiveVideoHost = false;
    /**
     * Only read by stopPlayRingtone, which clears the ringtone completion listener when this is
     * true.
     */
    private boolean mEnableResident = false;
    /**
     * Written by updateCommunicationMode and reset to false by stopRecord. Some branches of
     * updateCommunicationMode keep the previous value, so this reset affects the next decision.
     */
    private boolean mIsUseCallMode = false;
    private int mSeatUidCount = 0;
    
    // Media Service bound listener
    private OnMediaServiceBoundListener mListener;
    
    public MediaCrossPlatformApi mMediaCrossPlatformApi = MediaCrossPlatformApi.instance();
    
    /**
     * Called from serviceBound after YYMediaInterface.onServiceBound has received the service, so
     * the listener can immediately use service-backed calls such as startServiceForeground.
     */
    public interface OnMediaServiceBoundListener {
        
        void onMediaServiceBound();
    };
          
    // caller or callee
    private boolean mIsCaller = false;
    
    /**
     * -1 means no custom capture stream exists. enableCustomAudioCapture creates it, and both that
     * method and stopMediaForResident destroy it and return it to -1.
     */
    private int mCustomAudioStreamId = -1;
    /**
     * Passed with every enableCustomAudioCapture call and reset to true in stopMediaForResident.
     */
    private boolean mMicEnable = true;
    
    /**
     * Set by enableVoipCall even before creation; when true, setCallAccepted never sends the
     * callee-answered message.
     */
    public boolean mIsVoipCall = false;
    
    private AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);
    /**
     * setPlayerRole compares the previous role with the new one to detect the two transitions that
     * play a tone, then overwrites the previous role last. releaseSdkForResident resets it to
     * Unknown so the next session starts without a remembered transition.
     */
    public PlayerRole mLastPlayerRole = PlayerRole.Unknown;
    public PlayerRole mCurPlayerRole = PlayerRole.Unknown;
    
    private OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;
    
    private boolean mIsBound = false;
    /**
     * Built once in the constructor and reused for bindService and unbindService; unbinding has to
     * pass the same ServiceConnection object that was bound.
     */
    private ServiceConnection mConnection;

    /**
     * Goes straight to the cross-platform singleton without a creation check, so it can be called
     * before bind.
     */
    public void setJoinChannelTs(long ts)
    {
        MediaCrossPlatformApi.instance().setPKChannelTs(ts);
    }

    public Context context()
    {
        return mContext;
    }

    /**
     * Static native calls with no creation check, so proxy settings can be applied before bind.
     * The password is not logged.
     */
    public void setProxy(boolean enable, int proxyIp, short proxyPort) {
        Logger.info(TAG, "[YYMediaAPI]setProxy enable=" + enable + " proxyIp=" + proxyIp + " proxyPort=" + proxyPort);
        YYMediaJniProxy.yymedia_set_proxy_info(enable, proxyIp, proxyPort);
    }

    public void setProxyAuth(boolean enable, String userName, String password) {
        Logger.info(TAG, "[YYMediaAPI]setProxyAuth enable=" + enable);
        YYMediaJniProxy.yymedia_set_proxy_auth_name(enable, userName, password);
    }
    
    /**
     * Creates the directory first and returns without changing any setting if mkdirs fails. A
     * trailing separator is added, so "/data/x" becomes "/data/x/". Call order matters: createSdk
     * always overwrites configOutputDir with the app files directory, so OUTPUT_CONFIG only sticks
     * when called after bind, while the debug directory is taken only on its first setting, so
     * OUTPUT_DEBUG must come before bind to replace the default external path.
     */
    public static void setFileOutputDir(int type, String dirPath) {
        
        Logger.info(TAG, "[YYMediaAPI]setFileOutputDir, type: " + type
                + ", dir: " + dirPath);
        File dir = new File(dirPath);
        if(!dir.exists())
        {
            if(!dir.mkdirs())
            {
                Logger.error(TAG, "[YYMediaService]create output dir failed.");
                return;
            }              
        }
        if(!dirPath.endsWith(File.separator))
            dirPath += File.separator;
        
        if(type == OUTPUT_CONFIG)
            SdkEnvironment.configOutputDir = dirPath;
        else if(type == OUTPUT_DEBUG) {
            if (!SdkEnvironment.debugFileOutputDirInit) {
                SdkEnvironment.debugOutputDir = dirPath;
                SdkEnvironment.debugFileOutputDirInit = true;
            }
        }
    }
    
    public static void setJitterDebugMode(boolean isDebug) {
        
        YYMediaJniProxy.yymedia_set_jitter_debug_mode(isDebug);
    }

    public static void writeLog(String log) {
    	
        YYMediaJniProxy.yymedia_log_write(log);
    }

    /**
     * addKaraokeSoundEffect throws IllegalArgumentException for this id, so it can only be passed
     * where all effects are meant.
     */
    public static final int EFFECT_ID_ALL = -1;
    
    public static final HashSet<String> MODELS_STEREO_ONLY = new HashSet<String>();
    static {
        MODELS_STEREO_ONLY.add("MI 2");
        MODELS_STEREO_ONLY.add("MI-ONE Plus");
        MODELS_STEREO_ONLY.add("MI 1S");
        
        MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
        MODELS_STEREO_ONLY.add("Coolpad 5891");
    }

    /**
     * Only wires the connection callbacks and stores context and app type; nothing is created or
     * bound until bind. A binder that is not a YYMediaService.LocalBinder is ignored, leaving
     * mIsBound false and mServiceImpl null.
     */
    public YYMedia(Context context, AppType appType) {
        mConnection = new ServiceConnection() {
       		public void onServiceConnected(ComponentName className,
       				IBinder binderService) {
       		    Logger.info(TAG, "[YYMedia]connected with yymedia service.");

       			if (binderService instanceof YYMediaService.LocalBinder) {
       				YYMediaService.LocalBinder binder = (YYMediaService.LocalBinder) binderService;
       				mServiceImpl = binder.getService();
       				mIsBound = true;
       				serviceBound();
       			}
       		}

       		public void onServiceDisconnected(ComponentName className) {
       		    Logger.info(TAG, "[YYMedia]disconnected with yymedia service.");
       		    mIsBound = false;
       		    mServiceImpl = null;
       		}

       	};
        mContext = context;
        mAppType = appType;
    }

    /**
     * Idempotent: a second call returns true at once without re-reading device data. The steps run
     * in a fixed order, because the per-device lookups need LorlaTorData and AudioParams
     * initialised first, the AudioDeviceManager needs the native sample rate, and the interface is
     * built last around the message handler. The result is onCreate's return value, but the SDK is
     * flagged created either way.
     */
    private boolean createSdk() {
        if (mIsSdkCreated) {
            Logger.debug(TAG, "sdk has been created...");
            return true;
        }

        // The config directory is reset to the app files directory on every creation, replacing
        // any earlier setFileOutputDir(OUTPUT_CONFIG).
        SdkEnvironment.appFilesDir = mContext.getFilesDir().getPath();
        SdkEnvironment.configOutputDir = SdkEnvironment.appFilesDir + File.separator;
        // The external-storage default applies only when no debug directory was set earlier, so
        // the first setting wins.
        if (!SdkEnvironment.debugFileOutputDirInit) {
            SdkEnvironment.debugOutputDir = Environment.getExternalStorageDirectory()
                    + File.separator + "sdk" + File.separator;
            SdkEnvironment.debugFileOutputDirInit = true;
        }
        Logger.info(TAG, "[YYMediaAPI]create instance @" + SystemClock.uptimeMillis());
        Logger.info(TAG, "[YYMediaAPI]SDK Version:" + getVersion());
        Logger.info(TAG, "[YYMediaAPI]SDK Version Code:" + getVersionCode());
        Logger.info(TAG, "[YYMediaAPI]SDK Version Tag:" + getVersionTag());

        int androidVersionSDK = Build.VERSION.SDK_INT;

        YYMediaJniProxy.yymedia_set_build_info(getVersionCode(),
                getVersion(),
                getVersionTag(),
                false, "Android", androidVersionSDK);

        Logger.info(TAG, "versionCode " + getVersionCode() + " versionName "
                + getVersion() + " versionTag " + getVersionTag()
                + " DEBUG " + false
                + " Android Version " + androidVersionSDK);

        mMessageHandler = new MediaMessageHandler();

        // set the default configure.
        SdkConfig sdkConfig = new SdkConfig();
        // Publishes a fresh SdkConfig as the process-wide instance before filling in defaults,
        // replacing whatever an earlier session left.
        SdkConfig.instance = sdkConfig;
        sdkConfig.resetDefaults();
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Derived from the music stream's maximum volume: a device reporting 15 steps gets mode 15
        // + 4 + 1 = 20.
        sdkConfig.mode = maxStreamVolume + 4 + 1;
        
        LorlaTorData.init(mContext);
        //Init audio parameters
        AudioParams.init(mContext);
        SdkEnvironment.Config config = SdkEnvironment.CONFIG;

        // These four flags pass the lookup result straight to parseConfigValue, so a missing key
        // is handled there; the keys below test for null themselves.
        config.videoUseNv21 = config.parseConfigValue(
                LorlaTorData.inst().get("video_use_nv21"));
        config.video10sFocus = config.parseConfigValue(
                LorlaTorData.inst().get("video_10s_focus"));
        config.videoUseYv12 = config.parseConfigValue(
                LorlaTorData.inst().get("video_use_yv12"));
        config.preferAutoFocus = config.parseConfigValue(
                LorlaTorData.inst().get("video_auto_focus_mode"));
        // Single-byte settings use only the first byte of the stored value, and a missing key
        // leaves the field at whatever it already held.
        byte[] val =
                LorlaTorData.inst().get("video_camera_orientation");
        if (val != null) {
            config.forcedCameraOrientation = val[0];
        }
        
        val = LorlaTorData.inst().get("comfort_noise_db");
        if (val != null) {
            config.comfortNoiseDb = val[0];
        }
        // for video config
        val = LorlaTorData.inst().get("video_encodec_config");
        if (val != null) {
            config.videoEncodeConfig = Integer.parseInt(new String(val));
        } else {
            config.videoEncodeConfig = 0;
        }
        val = LorlaTorData.inst().get("video_decodec_config");
        if (val != null) {
            config.videoDecodeConfig = Integer.parseInt(new String(val));
        } else {
            config.videoDecodeConfig = 0;
        }
        val = LorlaTorData.inst().get("video_hw_codec_config");
        if (val != null) {
            config.hwDecodeConfig = Integer.parseInt(new String(val));
        } else {
            config.hwDecodeConfig = 0;
        }

        val = LorlaTorData.inst().get("video_force_disable_hw_decoder");
        if (val != null) {
            config.videoForceDisableHwDecoder = Integer.parseInt(new String(val));
        } else {
            config.videoForceDisableHwDecoder = 0;
        }

        val = LorlaTorData.inst().get("video_hw_codec_config_for_enc");
        if (val != null) {
            config.hwEncodeConfig = Integer.parseInt(new String(val));
        } else {
            config.hwEncodeConfig = 0;
        }
        Logger.info("SdkEnvironment", "init: videoHWCodecConfigForEnc " + config.hwEncodeConfig + " videoHWCodecConfig " + config.hwDecodeConfig);

        // for video color format config
        val = LorlaTorData.inst().get("video_codec_h264_hardware_colorformat");
        if (val != null) {
            config.avcColorFormat = Integer.parseInt(new String(val));
        } else {
            config.avcColorFormat = 0;
        }
        val = LorlaTorData.inst().get("video_codec_h265_hardware_colorformat");
        if (val != null) {
            config.hevcColorFormat = Integer.parseInt(new String(val));
        } else {
            config.hevcColorFormat = 0;
        }
        Logger.info("yy-audio", "VIDEO_CONFIG: ENC:" + config.videoEncodeConfig + ", DEC:" + config.videoDecodeConfig + ", H264 Format:" + config.avcColorFormat + ", H265 Format" + config.hevcColorFormat + ", VIDEO_HW_CONFIG:" + config.hwDecodeConfig);

        // Unlike the codec keys, a missing congestion mode defaults to 1.
        val = LorlaTorData.inst().get("video_congestion_mode");
        if (val != null) {
            config.congestionControlMode = Integer.parseInt(new String(val));
        } else {
            config.congestionControlMode = 1;
        }

        Logger.info("yy-audio", "VIDEO_CONGESTION_MODE:" + config.congestionControlMode + ", VIDEO_WEBRTC_ALGO_SETTING:" + config.videoWebrtcAlgoSetting);

        // for extra volume ear feedback params
        val = LorlaTorData.inst().get("ear_feedback_params");
        if (val != null) {
            config.earFeedbackParams = Integer.parseInt(new String(val));
        } else {
            config.earFeedbackParams = 1;
        }
        Logger.info("yy-audio", "OpenSLDevice ear feedback params " + config.earFeedbackParams);

        // for OpenSL record params config
        val = LorlaTorData.inst().get("opensl_record_params");
        // Expects at least six bytes in a fixed layout: flag, sample rate, a 16-bit buffer size in
        // little-endian order, buffer time and recording preset. The mask with 0xff keeps signed
        // bytes positive, so bytes 0x40 and 0x01 give 0x40 + (0x01 << 8) = 320, and a low byte of
        // 0xC0 counts as 192 rather than -64. Shorter or missing data only logs and keeps the
        // defaults.
        if (val != null && val.length >= 6) {
            config.useOpenslRecord = val[0];
            config.openslRecordSampleRate = val[1];
            config.openslRecordBufferSize = (short) ((val[2] & 0xff) + (((int) val[3] & 0xff) << 8));
            config.openslRecordBufferTime = val[4];
            config.recordingPreset = val[5];
            Logger.info("yy-audio", "OpenSLDevice OPENSL_RECORD_PARAMS useOpenslRecord:"
                    + config.useOpenslRecord + ", openslRecordSampleRateInKHz:" + config.openslRecordSampleRate
                    + ", openslRecordMinBufSize:" + config.openslRecordBufferSize
                    + ", openslRecordRingBufSizeIn10ms:" + config.openslRecordBufferTime
                    + ", openslRecordSource:" + config.recordingPreset);
        } else {
            Logger.error("yy-audio", "OpenSLDevice OPENSL_RECORD_PARAMS param error");
        }


        // for video config
        val = LorlaTorData.inst().get("video_face_beautify");
        if (val != null) {
            config.faceBeautifyEnabled = config.parseConfigValue(val);
        }
        // The relic table is parsed only when the version byte is 0 and the table holds at least
        // 12 bytes; any other version skips it.
        val = LorlaTorData.inst().get("cpu_heat_ver");
        if (val != null) {
            config.cpuHeatVer = val[0];
            if (config.cpuHeatVer == 0) {
                byte[] relic = LorlaTorData.inst().get("cpu_heat_relic");
                if (relic != null && relic.length >= 12) {
                    config.parseCpuHeatRelic(relic, config.cpuHeatRelic);
                }
            }
        }

        AudioParams.inst().setNativeSampleRate();
        // The manager built here is published as AudioDeviceManager.instance only after its play
        // and record configs are synced, so code checking instance sees a configured manager.
        mADM = new AudioDeviceManager(mContext);
        Logger.error("StartSeq", "AudioDeviceManager run");
        if (!mADM.isGroupCall) {
            Logger.warn("AudioDeviceManager", "Current Mode is " + mADM.audioManager.getMode());
        }

        // register the headset plug receiver and read the current headset state
        AudioHeadsetDetector headsetDetector = AudioDeviceManager.focusManager;
        Logger.warn("AudioHeadsetDetector", "registerHeadsetPlugReceiver()");
        try {
            AudioParams params = AudioParams.inst();
            if (!headsetDetector.registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.HEADSET_PLUG");
                Intent intent = headsetDetector.context.registerReceiver(headsetDetector.receiver, filter);
                headsetDetector.registered = true;
                if (intent != null) {
                    headsetDetector.state = intent.getIntExtra("state", 0);
                    headsetDetector.microphone = intent.getIntExtra("microphone", 0);
                    headsetDetector.name = intent.getStringExtra("name");
                    if (headsetDetector.state == 1) {
                        Logger.verbose("AudioHeadsetDetector", "Headset \"" + headsetDetector.name + "\" with"
                                + (headsetDetector.microphone == 1 ? "" : "out") + " mic is already pluged in");
                        if (headsetDetector.microphone == 1) {
                            params.setHeadsetStatus(2);
                        } else {
                            params.setHeadsetStatus(1);
                        }
                    }
                }
                // Also covers a null sticky intent: the detector's state then keeps its earlier
                // value (releaseSdk leaves it at -1), which is not 1, so status 0 is set.
                if (headsetDetector.state != 1) {
                    params.setHeadsetStatus(0);
                    Logger.verbose("AudioHeadsetDetector", "No headset detected");
                }
            }
        } catch (Exception e) {
            Logger.error("AudioHeadsetDetector", "registerHeadsetPlugReceiver error");
        }

        // Play and record configs are synced from one generated state so both start from the same
        // routing decision; started must be true before releaseSdk will tear the manager down.
        AudioConfigState configState = new AudioConfigState();
        mADM.generatePlayConfig(configState, true);
        AudioDeviceManager.playConfig.syncConfig(configState);
        AudioDeviceManager.recordConfig.syncConfig(configState);
        mADM.started = true;
        Logger.verbose("AudioDeviceManager", "Current Mode is " + mADM.audioManager.getMode()
                + ", speaker:" + mADM.audioManager.isSpeakerphoneOn());
        AudioDeviceManager.instance = mADM;
        
        // The remembered live host flag is pushed right after onCreate so a value set before bind
        // is not lost.
        mMediaInterface = new YYMediaInterface(mMessageHandler);
        boolean ret = mMediaInterface.onCreate(mContext, mAppType, mAppSubType);
        mMediaInterface.setIsLiveHost(mIsLiveVideoHost);
        mIsSdkCreated = true;
        Logger.debug(TAG, "[YYMedia] Sdk Created.");
        return ret;
    }

    /**
     * Reverses createSdk: the message handler stops first so no events reach listeners during
     * teardown, then SdkConfig defaults, the interface, the device manager and LorlaTorData
     * follow. Afterwards every guarded call returns its default, and the static managers are null,
     * so calls that only check those statics skip their work.
     */
    private void releaseSdk() {
        if (!mIsSdkCreated) {
            Logger.debug(TAG, "has no sdk to release...");
            return;
        }
        
        mMessageHandler.shutdown();
        mMessageHandler = null;

        SdkConfig.instance.resetDefaults();
        mMediaInterface.onDestroy();
        mMediaInterface = null;

        AudioDeviceManager adm = mADM;
        // When the manager never started, teardown is skipped but the reference is still dropped
        // below.
        if (!adm.started) {
            Logger.error("AudioDeviceManager", "[AudioDeviceManager] onDestroy has no initiated...");
        } else {
            adm.stopMonitor();
            Logger.warn("AudioDeviceManager",
                    "ADM destroying 160725 allinone lianmai on " + Build.MODEL + "," + Build.VERSION.RELEASE);
            // Detaching the player with null stops audio focus handling before the route manager
            // reference is cleared.
            AudioDeviceManager.routeManager.attachPlayer(null, false);
            Logger.warn("AudioPlayConfig", "Player reset done");
            AudioDeviceManager.recordConfig.resetState();

            AudioHeadsetDetector headsetDetector = AudioDeviceManager.focusManager;
            Logger.warn("AudioHeadsetDetector", "unregisterHeadsetPlugReceiver()");
            AudioParams params = AudioParams.inst();
            if (params != null) {
                // -1 marks the headset as unknown rather than unplugged (0).
                params.setHeadsetStatus(-1);
            }
            // If unregistering throws, registered stays true while the state fields are still
            // reset, so a later creation will not register again.
            if (headsetDetector.registered) {
                try {
                    headsetDetector.context.unregisterReceiver(headsetDetector.receiver);
                    headsetDetector.registered = false;
                } catch (Exception e) {
                }
                headsetDetector.state = -1;
                headsetDetector.microphone = -1;
                headsetDetector.name = "";
            }

            Logger.verbose("AudioDeviceManager", "Setting Mode to 0");
            // Returns the system audio mode to MODE_NORMAL so a communication mode set during the
            // session does not outlive it.
            adm.audioManager.setMode(AudioManager.MODE_NORMAL);
            adm.started = false;
            adm.appType = AppType.Unknown;
            adm.headsetPlugged = false;
            // Nulling the static sub-managers is what makes later null checks such as routeManager
            // != null skip their work after release.
            AudioDeviceManager.recordConfig = null;
            AudioDeviceManager.playConfig = null;
            AudioDeviceManager.volumeManager = null;
            AudioDeviceManager.routeManager = null;
            AudioDeviceManager.btManager = null;
            AudioDeviceManager.focusManager = null;
            adm.context = null;
        }
        mADM = null;

        LorlaTorData.release();

        mIsSdkCreated = false;
        Logger.debug(TAG, "[YYMedia] Sdk Released.");
    }
    
    /**
     * Keeps the SDK, interface and device manager alive and only resets per-call state: caller
     * flag, mic on, player unmuted, host, audience and interactive flags, and the remembered
     * player role. The ringtone listener is cleared so a finished tone does not reach the previous
     * caller.
     */
    private void releaseSdkForResident() {
        if (!mIsSdkCreated) {
            Logger.debug(TAG, "has no sdk to release2...");
            return;
        }

        mMessageHandler.setRingtoneCompletingListener(null);
        mIsCaller = false;
        mADM.micOn = true;
        mADM.playerMuted = false;
        mADM.isHost = false;
        mADM.isAudience = false;
        mADM.interactive = false;
        mLastPlayerRole = PlayerRole.Unknown;

        LorlaTorData.release();

        Logger.debug(TAG, "[YYMedia] Sdk Released resident.");
    }
    
    /**
     * Hands the bound service to the interface; reached only through serviceBound when a listener
     * is present.
     */
    private void onBoundSdk() {
        
        mMediaInterface.onServiceBound(mServiceImpl);
        Logger.debug(TAG, "[YYMedia] onBoundSdk.");
    }
    
    /**
     * The interface receives the service before the listener is told, so the listener's callback
     * can already use service-backed calls. Without a listener, the service is bound but never
     * handed to the interface.
     */
    private void serviceBound() {
        // call on service bound if has listener
        OnMediaServiceBoundListener listener = mListener;
        if(listener != null) {
            onBoundSdk();
            listener.onMediaServiceBound();
            Logger.debug(TAG, "MediaSDK service connected");
        }
        else {
            Logger.debug(TAG, "MediaSDK service connected but no listener to handle it");
        }
    }
    
    /**
     * Builds a Throwable only to log the caller's stack, which shows which API was called too
     * early or too late. Callers treat false as "return a neutral value" (0, false, null or -1
     * depending on the method), unless debug mode is on, in which case this throws.
     */
    private boolean checkSdkCreated()
    {
        if(!mIsSdkCreated) {
            StringWriter sw = new StringWriter();
            Throwable ex = new Throwable();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.verbose(TAG, "sdk not created stack=" + sw.toString());
            if (sIsDebug)
                throw (new IllegalStateException("YYMedia sdk not created"));
            else
                return false;
        }
        return true;
    }
    /**
     * Both the flag and the reference must be set; either can lag behind the other during connect
     * and disconnect.
     */
    private boolean checkService()
    {
        if (!mIsBound || mServiceImpl == null) {
            Logger.error(TAG, "[yymedia-svc]service haven't been bound!");
            return false;
        }
        return true;
    }

    /**
     * The speaker type is recomputed only when the mute state actually changes, avoiding repeated
     * re-routing. Only user-initiated mutes (playerInit true) are recorded on the route manager,
     * so an internal mute does not overwrite the user's choice.
     */
    private void doMute(boolean bMute, boolean playerInit) {
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.mutePlayer(bMute);
        if (mADM.playerMuted != bMute) {
            mADM.playerMuted = bMute;
            mADM.changeSpeakerType();
        }
        if (playerInit) {
            //Only when muted by user
            if (AudioDeviceManager.routeManager != null) {
                AudioDeviceManager.routeManager.muted = bMute;
            }
        }
    }

    public void setAppId(int appId)
    {
        if(checkSdkCreated() == false)
            return;
        mMediaInterface.setAppId(appId);
    }
    
    /**
     * Stored before the creation check so setCallAccepted can still see it. A caller gets an
     * immediate speaker type change while waiting for the peer; setting false does not re-route.
     */
    public void setIsCaller(boolean v) {
        Logger.debug(TAG, "[YYMediaAPI]:setIsCaller = " + v);
        mIsCaller = v;
        if(checkSdkCreated() == false)
            return;
        mMediaInterface.setIsCaller(v);

        mADM.isCaller = v;
        if (v) {
            Logger.warn("AudioDeviceManager", "As a caller, call changeSpeakerType() while waiting for peer to accept call");
            mADM.changeSpeakerType();
        }
    }
    
    /**
     * The karaoke host and audience setters only act while isGroupCall is true on the device
     * manager.
     */
    public void setIsGroupCall(boolean v) {
        Logger.debug(TAG, "[YYMediaAPI]:setIsGroupCall = " + v);
        
        if(checkSdkCreated() == false)
            return;
        mMediaInterface.setIsGroupCall(v);
        Logger.debug("AudioDeviceManager", "setIsGroupCall " + v);
        mADM.isGroupCall = v;
    }

    /**
     * Creation is synchronous and its result is returned, but the bind that follows completes
     * later through the connection callbacks, so true does not mean the service is ready. The bind
     * is started even when creation failed. Device model and brand go to the cross-platform API in
     * lower case, only after successful creation.
     */
    public boolean bind(OnMediaServiceBoundListener listener) {
        mListener = listener;
        boolean createSdkSuc = createSdk();
        if (createSdkSuc) {
            MediaCrossPlatformApi.instance().setAndroidDeviceInfo(Build.MODEL.toLowerCase(),Build.BRAND.toLowerCase());
        }
        doBindService();
        return createSdkSuc;
    }
    
    public boolean IsServiceOK() {
        return mIsBound && mServiceImpl != null;
    }
    
    public void setChannelExtraData(String key, String value){

        if(checkSdkCreated() == false)
            return;
        mMediaInterface.setChannelExtraData(key, value);
    }
    
    /**
     * The current network type is read from the device at call time and narrowed to a byte.
     */
    public void prepare(final long uid, final long sid, int room, final long channelId, final byte[] clientKey,
            final long timestamp, final long enableText, int extraValue, byte textType, int connectorVersion, byte[] msgKey, byte[] msgKeyId,
            byte[] audioExtraKey, byte[] audioExtraKeyID) {

        Logger.debug(TAG, "[YYMediaAPI]prepare:" + uid + "," + sid);
        if(!checkSdkCreated())
            return;
        mMediaInterface.prepare(uid, sid, room, channelId, clientKey,
                timestamp, enableText, extraValue, textType, connectorVersion, (byte) DeviceUtils.getNetworkType(mContext), msgKey, msgKeyId, audioExtraKey, audioExtraKeyID);
    }
    
    /**
     * The monitor thread and, if missing, the bluetooth controller are created only once; the
     * controller is built with the new monitor thread. A failure to start is swallowed, and
     * because the thread is already assigned, a later connect will not create or start another
     * one.
     */
    public void connect() {

        Logger.debug(TAG, "[YYMediaAPI]connect");
        if(!checkSdkCreated())
            return;

        if (mADM.monitorThread == null) {
            AudioDeviceManager.MonitorThread thread = mADM.new MonitorThread();
            mADM.monitorThread = thread;
            if (mADM.bluetoothController == null) {
                mADM.bluetoothController = new BluetoothController(mADM.context, mADM.monitorThread);
            }
            try
            {
            	thread.start();
            }catch(Exception e)
            {
            }
        }

        mMediaInterface.connect();
    }
    
    /**
     * msList.size() is logged before the creation check, so the list must be non-null or a
     * NullPointerException is thrown even when the SDK is not created.
     */
    public void networkOP(int op, List<IPInfo> msList, long sid, int ssrc) {
        
        Logger.debug(TAG, "[YYMediaAPI]networkOP:" + op + ",msList:" + msList.size() + ",sid:" + sid);
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.networkOP(op, msList, sid, ssrc);
    }

    public void disconnect() {

        Logger.debug(TAG, "[YYMediaAPI]disconnect");
        if(!checkSdkCreated())
            return;
        mMediaInterface.disconnect();
    }

    /**
     * Stops the device monitor first, then the resident disconnect; the SDK itself stays created.
     */
    public void disconnectForResident() {

        Logger.debug(TAG, "[YYMediaAPI]releaseAll");
        if (checkSdkCreated() == false)
            return;
        mADM.stopMonitor();
        mMediaInterface.disconnectForResident();
    }

    public void joinChannel(long channelId, int subSid, long uid, int role, List<IPInfo> msList, byte[] clientKey, int msSeq) {

        Logger.debug(TAG, "[YYMediaAPI] markJoinChannel");
        if(!checkSdkCreated())
            return;
        mMediaInterface.joinChannel(channelId, subSid, uid, role, msList, clientKey, msSeq);
    }
    
    public void leaveChannel() {

        Logger.debug(TAG, "[YYMediaAPI] markLeaveChannel");
        if(!checkSdkCreated())
            return;        
        mMediaInterface.leaveChannel();
    }
    
    public void joinPkChannel(long pkChannelId, long pkUid, int subSid, byte[] clientKey, int appid, List<IPInfo> msList, byte[] pkTraceId, int timestamp) {
        Logger.debug(TAG, "[YYMediaAPI] joinPkChannel");
        if (!checkSdkCreated())
            return;
        mMediaInterface.joinPkChannel(pkChannelId, pkUid, subSid, clientKey, appid, msList, pkTraceId, timestamp);
    }

    public void leavePkChannel(long pkUid) {
        Logger.debug(TAG, "[YYMediaAPI] leavePkChannel");
        if (!checkSdkCreated())
            return;
        mMediaInterface.leavePkChannel(pkUid);
    }

    /**
     * Copies the buffer's remaining bytes and advances its position to the limit: with position 4
     * and limit 20, 16 bytes are sent and the position ends at 20. The caller must re-position the
     * buffer to reuse the data.
     */
    public void sendMediaSideInfo(ByteBuffer data) {
        int len = data.remaining();
        byte[] bytes = new byte[len];
        data.get(bytes, 0, len);
        mMediaInterface.sendMediaSideInfo(bytes);
    }

    /**
     * The handler must hold the callback before the interface is told, so the first side info
     * received can already be delivered.
     */
    public void setMediaSideCallback(IMediaSideCallback callback) {
        mMessageHandler.setMediaSideCallback(callback);
        mMediaInterface.setMediaSideCallback();
    }
    
    public void startMedia() {

        Logger.debug(TAG, "[YYMediaAPI]startMedia");
        if(!checkSdkCreated())
            return;        
        mMediaInterface.startMedia();

    }

    /**
     * Karaoke is stopped before the media. SdkEnvironment.reset runs even when the SDK is not
     * created.
     */
    public void stopMedia() {

        Logger.debug(TAG, "[YYMediaAPI]stopMedia");
        if(checkSdkCreated()) {
            mMediaInterface.stopKaraoke();
            mMediaInterface.stopMedia();
        }

        SdkEnvironment.reset();
    }

    /**
     * Unlike stopMedia, this also destroys any custom audio stream and restores the mic flag, but
     * leaves SdkEnvironment untouched so the resident session keeps its environment.
     */
    public void stopMediaForResident() {
        Logger.debug(TAG, "[YYMediaAPI]stopMedia");
        if((checkSdkCreated() == false) )
            return;
        mMediaInterface.stopKaraoke();
        mMediaInterface.stopMedia();

        if (mCustomAudioStreamId >= 0) {
            mMediaInterface.destroyCustomAudioStream(mCustomAudioStreamId);
            mCustomAudioStreamId = -1;
        }
        mMicEnable = true;
    }

    /**
     * Service-backed calls check the binding, not SDK creation, and do nothing until the
     * connection has arrived.
     */
    public void startServiceForeground(int msgId, Notification notification)
    {
        Logger.debug(TAG, "[YYMediaAPI]startServiceForeground");
        if(!checkService())
            return;
        
        mServiceImpl.startServiceForeground(msgId, notification);
    }
    
    public void stopServiceForeground()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopServiceForeground");
        if(!checkService())
            return;
        mServiceImpl.stopServiceForeground();
    }
    
    public int getVoiceBrokenTime() {
        if(!checkSdkCreated())
            return 0;   
        return mMediaInterface.getVoiceBrokenTime();
    }

    public int getVoiceBrokenCount() {  
        if(!checkSdkCreated())
            return 0;   
        return mMediaInterface.getVoiceBrokenCount();
    }

    public void startRecord() {
        
        Logger.debug(TAG, "[YYMediaAPI]startRecord");
        if(!checkSdkCreated())
            return;        
        mMediaInterface.startRecord();

    }

    /**
     * Clears the remembered call-mode decision, which updateCommunicationMode keeps in some
     * live-mode branches.
     */
    public void stopRecord() {
        
        Logger.debug(TAG, "[YYMediaAPI]stopRecord");
        if(!checkSdkCreated())
            return;        
        mIsUseCallMode = false;
        mMediaInterface.stopRecord();   
    }

    /**
     * The stream is created lazily once, and repeated enables reuse its id; disabling destroys it
     * and resets the id to -1. In both cases the interface is then told the new state along with
     * the current mic flag.
     */
    public void enableCustomAudioCapture(boolean enabled, int sampleRate, int channels)
    {
        if (!checkSdkCreated())
            return;
        if (enabled) {
            if (mCustomAudioStreamId < 0) {
                mCustomAudioStreamId = mMediaInterface.createCustomAudioStream(2, sampleRate, channels, false);
            }
        } else {
            if (mCustomAudioStreamId >= 0) {
                mMediaInterface.destroyCustomAudioStream(mCustomAudioStreamId);
                mCustomAudioStreamId = -1;
            }
        }
        mMediaInterface.enableCustomAudioCapture(enabled, mMicEnable);
    }
    
    /**
     * The id is read into a local once so the check and the send use the same value; data is
     * dropped while no stream exists.
     */
    public void sendCustomAudioCapturePcmData(ByteBuffer data, int sampleRate, double customAudioTs)
    {
        int audioStreamId = mCustomAudioStreamId;
        if (!checkSdkCreated() || audioStreamId < 0)
            return;
        mMediaInterface.sendCustomAudioCapturePcmData(audioStreamId, data, sampleRate, customAudioTs);
    }

    public void startKaraoke(String fileName, int duration, boolean replace, boolean sendEnabled) {
        
        Logger.debug(TAG, String.format(Locale.ENGLISH, "[YYMediaAPI]startKaraoke filePath(%s) musicID(%d) loopback(%b) replace(%b)", fileName, duration, replace, sendEnabled));
        if(!checkSdkCreated())
            return;        
        mMediaInterface.startKaraoke(fileName, duration, replace, sendEnabled);

    }

    public void stopKaraoke() {

        Logger.debug(TAG, "[YYMediaAPI]stopKaraoke");
        if(!checkSdkCreated())
            return;
        mMediaInterface.stopKaraoke();
    }
    
    public void pauseKaraoke() {
        
        Logger.debug(TAG, "[YYMediaAPI]pauseKaraoke");
        if(!checkSdkCreated())
            return;
        mMediaInterface.pauseKaraoke();
    }
    
    public void resumeKaraoke() {
        
        Logger.debug(TAG, "[YYMediaAPI]resumeKaraoke");
        if(!checkSdkCreated())
            return;
        mMediaInterface.resumeKaraoke();
    }
    
    public int getKaraokeFileDuration() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeFileDuration");
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getKaraokeFileDuration();
    }
    
    public int getKaraokeCurrentPlayPosition() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeCurrentPlayPosition");
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getKaraokeCurrentPlayPosition();
    }
    
    public int setKaraokeCurrentPlayPosition(int pos) {
        
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeCurrentPlayPosition: " + pos);
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.setKaraokeCurrentPlayPosition(pos);
    }
    
    public void setKaraokeVolume(int vol) {
        
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeVolume:" + vol);
        if(!checkSdkCreated())
            return;
        mMediaInterface.setKaraokeVolume(vol);
    }
    
    public void setKaraokeTone(int tone) {
        
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeTone");
        if(!checkSdkCreated())
            return;
        mMediaInterface.setKaraokeTone(tone);
    }

    public int getKaraokeTone() {

        Logger.debug(TAG, "[YYMediaAPI]setKaraokeTone");
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getKaraokeTone();
    }

    /**
     * The tone range is a fixed -12 to 12 and needs no creation check.
     */
    public int getKaraokeToneMin() {

        Logger.debug(TAG, "[YYMediaAPI]getKaraokeToneMin");
        return -12;//MIN TONE
    }

    public int getKaraokeToneMax() {

        Logger.debug(TAG, "[YYMediaAPI]getKaraokeToneMax");
        return 12;//MAX TONE
    }
    
    public void setKaraokeEqualizerPreset(int param) {
        
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeEqualizerPreset:" + param);
        if(!checkSdkCreated())
            return;
        mMediaInterface.setKaraokeEqualizerPreset(param);
    }
    
    public int getKaraokeEqualizerPreset() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeEqualizerPreset:");
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getKaraokeEqualizerPreset();
    }
    
    /**
     * When the SDK is not created, 0 is logged and returned.
     */
    public int getKaraokeVolume() {
        
        int vol = 0;
        if(checkSdkCreated() == true)
            vol = mMediaInterface.getKaraokeVolume();
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeVolume:" + vol);
        return vol;
    }
    
    public void setMicVolume(int vol) {
        
        Logger.debug(TAG, "[YYMediaAPI]setMicVolume:" + vol);
        if(!checkSdkCreated())
            return;        
        mMediaInterface.setMicVolume(vol);
    }
    
    public int getMicVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getMicVolume");
        if(!checkSdkCreated())
            return 0;        
        return mMediaInterface.getMicVolume();
    }
    
    public int getMicMinVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getMicMinVolume");
        if(!checkSdkCreated())
            return 0;        
        return mMediaInterface.getMicMinVolume();
    }
    
    public int getMicMaxVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getMicMaxVolume");
        if(!checkSdkCreated())
            return 0;        
        return mMediaInterface.getMicMaxVolume();
    }
    
    public int getKaraokeMinVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeMinVolume");
        if(!checkSdkCreated())
            return 0;        
        return mMediaInterface.getKaraokeMinVolume();
    }
    
    public int getKaraokeMaxVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeMaxVolume");
        if(!checkSdkCreated())
            return 0;        
        return mMediaInterface.getKaraokeMaxVolume();
    }
    
    public void setAudioVolumeInfoListener(onAudioVolumeInfoListener listener) {
        
        Logger.debug(TAG, "[YYMediaAPI]setAudioVolumeInfoListener");     
        if(!checkSdkCreated())
            return;        
        mMessageHandler.setAudioVolumeInfoListener(listener);
    }
    
    public void pollyMedia_enableAudioVolumeIndication(int interval /* ms */, int smooth, boolean report_vad) {
        
        Logger.debug(TAG, "[YYMediaAPI]enableAudioVolumeIndication interval:" +
                interval + ",smooth:" + smooth + ",report_vad:" + report_vad);
        if(!checkSdkCreated())
            return;        
        mMediaInterface.enableAudioVolumeIndication(interval, smooth, report_vad);
    }
    
    /**
     * The interface is told whether a listener exists, so a null listener switches frame delivery
     * off rather than just dropping frames.
     */
    public void setAudioFrameListener(onAudioFrameListener listener) {
        
        Logger.debug(TAG, "[YYMediaAPI]setAudioFrameListener");
        if(!checkSdkCreated())
            return;
        mMessageHandler.setAudioFrameListener(listener);
        if(listener != null)
            mMediaInterface.setAudioFrameListenerState(true);
        else
            mMediaInterface.setAudioFrameListenerState(false);
    }

    /**
     * Always returns 0, whether or not the SDK exists.
     */
    public int setNativeAudioFrameListener(long param) {

        Logger.debug(TAG, "[YYMediaAPI]setNativeAudioFrameListener");
        if(!checkSdkCreated())
            return 0;
        mMediaInterface.setNativeAudioFrameListener(param);
        return 0;
    }

    public void setKaraokePlayerStatusListener(onKaraokePlayerStatusListener listener)
    {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
        
        if(!checkSdkCreated())
            return;
        mMessageHandler.setKaraokePlayerStatusListener(listener);
    }

    /**
     * Only takes effect in a group call, and the speaker type is recomputed only when the host
     * flag actually changes.
     */
    public void setKaraokeHost(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeHost:" + enable);
        if (!checkSdkCreated())
            return;
        AudioDeviceManager adm = mADM;
        Logger.debug("AudioDeviceManager", "setIsKaraokeHost " + enable);

        if (adm.isGroupCall && enable != adm.isHost) {
            adm.isHost = enable;
            adm.changeSpeakerType();
        }
    }

    /**
     * Ignored outside a group call and while this side is host, so host and audience are never
     * both set by these setters.
     */
    public void setKaraokeAudience(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeAudience:" + enable);
        if (!checkSdkCreated())
            return;

        AudioDeviceManager adm = mADM;
        Logger.debug("AudioDeviceManager", "setIsKaraokeAudience " + enable);

        if (adm.isGroupCall && !adm.isHost && enable != adm.isAudience) {
            adm.isAudience = enable;
            adm.changeSpeakerType();
        }
    }

    public boolean isKaraokeHost() {
        if (!checkSdkCreated()) {
            return false;
        }
        return mADM.isHost;
    }

    public boolean isKaraokeAudience() {
        if (!checkSdkCreated()) {
            return false;
        }
        return mADM.isAudience;
    }

    /**
     * The id check runs before the creation check, so EFFECT_ID_ALL throws even without an SDK.
     */
    public void addKaraokeSoundEffect(int effectID, String fileName)
    {
        Logger.debug(TAG, "[YYMediaAPI]addKaraokeSoundEffect: " + fileName);
        if (effectID == EFFECT_ID_ALL)
            throw (new IllegalArgumentException("effectId equals to EFFECT_ID_ALL"));
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.addKaraokeSoundEffect(effectID, fileName);
    }

    public void stopKaraokeSoundEffect(int effectID)
    {
        Logger.debug(TAG, "[YYMediaAPI]stopPlaySoundEffectEffect effectId=" + effectID);
        
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.stopKaraokeSoundEffect(effectID);
    }

    public void setKaraokePlayoutVolume(int playoutVolume) {

        Logger.debug(TAG, "[YYMediaAPI]setKaraokePlayoutVolume:" + playoutVolume);
        if(!checkSdkCreated())
            return;
        mMediaInterface.setKaraokePlayoutVolume(playoutVolume);
    }

    public void setKaraokeMixsendVolume(int sendVolume) {

        Logger.debug(TAG, "[YYMediaAPI]setKaraokeMixsendVolume:" + sendVolume);
        if(!checkSdkCreated())
            return;
        mMediaInterface.setKaraokeMixsendVolume(sendVolume);
    }

    /**
     * These two getters return -1 rather than 0 when the SDK is missing, so a missing SDK can be
     * told apart from a zero volume.
     */
    public int getKaraokePlayoutVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokePlayoutVolume");
        if(!checkSdkCreated())
            return -1;
        return mMediaInterface.getKaraokePlayoutVolume();
    }

    public int getKaraokeMixsendVolume() {
        
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeMixsendVolume");
        if(!checkSdkCreated())
            return -1;
        return mMediaInterface.getKaraokeMixsendVolume();
    }

    /**
     * Returns -1 when the SDK is missing and 0 otherwise; the interface's own result is not passed
     * on.
     */
    public int setKaraokeLoopcount(int loopCount) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeLoopcount:" + loopCount);
        if(checkSdkCreated() == true)
            mMediaInterface.setKaraokeLoopcount(loopCount);
        else
            return -1;
        return 0;
    }

    public void playSoundEffectEffect(String fileName)
    {
        Logger.debug(TAG, "[YYMediaAPI]playSoundEffectEffect: " + fileName);
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.playSoundEffectFile(fileName);
    }
    
    public void stopPlaySoundEffectEffect() {
        
        Logger.debug(TAG, "[YYMediaAPI]stopPlaySoundEffectEffect");
        if(!checkSdkCreated())
            return;
        mMediaInterface.stopPlaySoundEffectFile();
    }

    public void stopStatistics()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopStatistics");
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.stopStatistics();
    }

    /**
     * The one-argument form always passes true for isSend. Both forms also tell the device manager
     * about the mic mute.
     */
    public void muteMe(boolean bMute) {
        Logger.debug(TAG, "[YYMediaAPI]mute me:" + bMute);
        if(!checkSdkCreated())
            return;
        mMediaInterface.muteMe(bMute, true);
        mADM.setMicMuted(bMute);
    }
    public void muteMe(boolean bMute, boolean isSend) {
       Logger.debug(TAG, "[YYMediaAPI]mute me:" + bMute + ",isSend" + isSend);
           if(!checkSdkCreated())
               return;
           mMediaInterface.muteMe(bMute, isSend);
           mADM.setMicMuted(bMute);
    }
     public void muteRemoteAudioStream(long uid, boolean mute){
            Logger.debug(TAG, "[YYMediaAPI]muteRemoteAudioStream:uid=" + uid + " muted=" + mute);
            if(!checkSdkCreated())
                return;

            mMediaInterface.muteRemoteAudioStream(uid,mute);

        
    }
    
    public void muteAllRemoteAudioStreams(boolean mute){
    
           Logger.debug(TAG, "[YYMediaAPI]muteAllRemoteAudioStreams:muted=" + mute);
           if(!checkSdkCreated())
               return;

           mMediaInterface.muteAllRemoteAudioStreams(mute); 
       
    
    }
    
    public void setDefaultMuteAllRemoteAudioStreams(boolean mute){
    
        Logger.debug(TAG, "[YYMediaAPI]setDefaultMuteAllRemoteAudioStreams:muted" + mute);
        if(!checkSdkCreated())
            return;

        mMediaInterface.setDefaultMuteAllRemoteAudioStreams(mute);
        
    }
    
    
    public void enableMic(final long sid, final boolean isSpeak, final int micNum, final String key, final boolean needReduce, int fun)
    {
        Logger.debug(TAG, "[YYMediaAPI]enableMic:sid=" + sid + " enable=" + isSpeak + " micNum=" + micNum);

        if(!checkSdkCreated())
            return;
        
        mMediaInterface.enableMic(sid,isSpeak,micNum,key, needReduce, fun);
    }
    
    public void getRoomUserList(final long sid, final int seq)
    {
        Logger.debug(TAG, "[YYMediaAPI]getRoomUserList:sid=" + sid + " batchSeq=" + seq);

        if(!checkSdkCreated())
            return;

        mMediaInterface.getRoomUserList(sid, seq);
    }
    
    /**
     * The callee-answered message is sent only when the call was accepted, this side is the
     * caller, reportEnabled is off and the call is not VoIP.
     */
    public void setCallAccepted(boolean bAccepted) {
        
        Logger.debug(TAG, "[YYMediaAPI]set call accepted:" + bAccepted);
        if(!checkSdkCreated())
           return;
        mMediaInterface.setCallAccepted(bAccepted);
        boolean debugEnabe = SdkConfig.getInstance().reportEnabled;
        if (bAccepted && mIsCaller && !debugEnabe && !mIsVoipCall) {
            Logger.debug(TAG, "[YYMediaApi] sendCalleeAnswered");
            mMediaInterface.sendCalleeAnswered();
        }
    }
    
    public void setUidHq(long uid) {
        if (!checkSdkCreated())
            return;
        mMediaInterface.setUidHq(uid);
    }

    public int getCaptureTimestampHq() {
        if (!checkSdkCreated())
            return 0;
        return mMediaInterface.getCaptureTimestampHq();
    }

    public int getCurPlayTimestampHq() {
        if (!checkSdkCreated())
            return 0;
        return mMediaInterface.getCurPlayTimestampHq();
    }
    
    public void setOperator(String name, int type) {
        Logger.info(TAG, "[YYMediaAPI]setOperator");
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.setOperator(name, type);
    }

    public void setCountry(String name) {
        Logger.info(TAG, "[YYMediaAPI]setCountry");
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.setCountry(name);
    }

    public void setStatId(int statId)
    {
        Logger.info(TAG, "[YYMediaAPI]setCountry");

        if(!checkSdkCreated())
            return;
        
        mMediaInterface.setStatId(statId);
    }
    
    public void setJoinChannelProtocolVersion(int version)
    {
        Logger.info(TAG, "[YYMediaAPI]setJoinChannelProtocolVersion");

        if(!checkSdkCreated())
            return;

        mMediaInterface.setJoinChannelProtocolVersion(version);
    }

    /**
     * Pause and resume from server pass id 0, sub id 1 and empty uid and reason arrays.
     */
    public void pauseMediaFromServer() {
        Logger.debug(TAG, "[YYMediaAPI]pause media from  server.");

        long yyid = 0;
        int subsid = 1;
        long[] uids = {};
        int[] reasons = {};
        if (!checkSdkCreated())
            return;
        mMediaInterface.pauseMediaFromServer(yyid, subsid, uids, reasons);
    }

    public void resumeMediaFromServer() {
        Logger.debug(TAG, "[YYMediaAPI]resume media from server.");
        
        long yyid = 0;
        int subsid = 1;
        long[] uids = {};
        int[] reasons = {};
        if (!checkSdkCreated())
            return;
        mMediaInterface.resumeMediaFromServer(yyid, subsid, uids, reasons);
    }
    
    /**
     * User mute, recorded on the route manager; internalMutePlayer mutes playback without touching
     * that recorded state.
     */
    public void mutePlayer(boolean bMute) {

        Logger.debug(TAG, "[YYMediaAPI]mute player:" + bMute);
        doMute(bMute, true);
    }

    public void internalMutePlayer(boolean bMute) {
        doMute(bMute, false);
    }

    /**
     * Returns false when the SDK or the route manager is missing; otherwise the route manager's
     * answer for attaching this object.
     */
    public boolean enableAudioFocusManagement(boolean enable)
    {
        Logger.debug(TAG, "[YYMediaAPI]request AudioFocus management:" +
                enable);
        if(!checkSdkCreated())
            return false;

        if (AudioDeviceManager.routeManager != null) {
            return AudioDeviceManager.routeManager.attachPlayer(this, enable);
        }
        return false;
    }

    /**
     * The route manager recomputes its mute state right after the flag changes, so a system call
     * mutes or unmutes at once; the device manager keeps its own copy of the flag.
     */
    public void setInSystemCall(boolean inCall)
    {
        Logger.debug(TAG, "[YYMediaAPI]setInSystemCall:" + inCall);
        if(!checkSdkCreated())
            return;
        if (AudioDeviceManager.routeManager != null) {
            AudioDeviceManager.routeManager.inCall = inCall;
            AudioDeviceManager.routeManager.applyMuteState();
        }
        mADM.inSystemCall = inCall;
    }
    
    public void pauseMedia() {
        Logger.debug(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.pauseMedia();
    }

    public void resumeMedia() {
        Logger.debug(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.resumeMedia();
    }

    public void enableReverb(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enableReverb:" + enable);
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.enableReverb(enable);
    }

    public void setVolLevel(int volType) {
        Logger.debug(TAG, "[YYMediaAPI]setVolLevel:" + volType);
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.setVolLevel(volType);
    }

    /**
     * The interface and the volume manager are both told, interface first.
     */
    public void changeSystemVol(int type) {
        Logger.debug(TAG, "[YYMediaAPI]changeSystemVol:" + type);
        
        if(!checkSdkCreated())
            return;

        mMediaInterface.changeSystemVol(type);

        if (AudioDeviceManager.volumeManager != null) {
            AudioDeviceManager.volumeManager.changeSystemVol(type);
        }
    }

    /**
     * Adjusts the system stream itself and always ends by returning the interface's
     * adjustSystemVol result. Flags value 1 is AudioManager.FLAG_SHOW_UI, and directions 1, -1 and
     * 0 are raise, lower and keep. When the volume manager or play config is missing, only the
     * interface is called.
     */
    public int adjustSystemVol(boolean bIncrease, boolean bExtra) {
        Logger.debug(TAG, "[YYMediaAPI]adjustSystemVol:" + bIncrease + ",extra" + bExtra);

        if(!checkSdkCreated())
            return 0;
        if (AudioDeviceManager.volumeManager != null) {
            AudioVolumeController volumeController = AudioDeviceManager.volumeManager;
            AudioPlayConfig playConfig = AudioDeviceManager.getInstance().playConfig;
            if (playConfig == null) {
                Logger.error("AudioVolumeController", "adjustPlayStreamVolume audioPlaycon is null");
            } else {
                // step between volume 0 and 1 directly when the stream is at its lowest levels
                if (volumeController.getStreamType() == 0 && playConfig.playMode == 0 || playConfig.playMode == 1) {
                    if (bIncrease) {
                        if (volumeController.audioManager.getStreamVolume(volumeController.getStreamType()) <= 1
                                && volumeController.zeroVolume) {
                            volumeController.audioManager.setStreamVolume(volumeController.getStreamType(), 1, 1);
                            volumeController.zeroVolume = false;
                            volumeController.currentVolume = 1;
                            return mMediaInterface.adjustSystemVol(bIncrease, bExtra);
                        }
                    } else if (volumeController.audioManager.getStreamVolume(volumeController.getStreamType()) <= 1
                            && !volumeController.zeroVolume) {
                        volumeController.audioManager.setStreamVolume(volumeController.getStreamType(), 0, 1);
                        volumeController.zeroVolume = true;
                        volumeController.currentVolume = 0;
                        return mMediaInterface.adjustSystemVol(bIncrease, bExtra);
                    }
                }
                if (bIncrease) {
                    volumeController.zeroVolume = false;
                }
                // With extra volume: when extraVol is 1 and lowering, the system level is kept
                // (direction 0); when extraVol is 0 the stream moves, except when raising at
                // maximum. Example: maximum 15, current 15, raising, extraVol 0, so the stream is
                // left alone.
                if (bExtra) {
                    int extraVol = AudioParams.inst().getExtraVol();
                    int streamVolume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
                    int streamMaxVolume = volumeController.audioManager.getStreamMaxVolume(volumeController.getStreamType());
                    if (extraVol == 1 && !bIncrease) {
                        volumeController.audioManager.adjustStreamVolume(volumeController.getStreamType(), 0, 1);
                    } else if ((streamVolume != streamMaxVolume || !bIncrease) && extraVol == 0) {
                        volumeController.audioManager.adjustStreamVolume(volumeController.getStreamType(),
                                bIncrease ? 1 : -1, 1);
                    }
                } else {
                    volumeController.audioManager.adjustStreamVolume(volumeController.getStreamType(),
                            bIncrease ? 1 : -1, 1);
                }
                // currentVolume is refreshed from the system after any adjustment, so the
                // controller matches what the user now hears.
                volumeController.currentVolume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
            }
        }
        return mMediaInterface.adjustSystemVol(bIncrease, bExtra);
    }
    public int getExtraVolPercentage() {
        
        if (checkSdkCreated() == false)
            return 0;
        
        return mMediaInterface.getExtraVolPercentage();
    }
    
    public int getSysVolPercentage() {
        
        if (checkSdkCreated() == false)
            return 0;
        
        return mMediaInterface.getSysVolPercentage();
    }
    
    public int getAudioStatByType(int statType) {
        
        int ret = 0;
        
        if (checkSdkCreated() == false)
            return ret;
        
        ret = mMediaInterface.getAudioStatByType(statType);
        
        return ret;
    }
    
    /**
     * Returns null rather than an empty array when the SDK is missing, so callers must handle
     * null.
     */
    public byte[] onReportTimer(int reason, long ts) {
        
        byte[] ret = null;
        
        if (checkSdkCreated() == false)
            return ret;
        
        ret = mMediaInterface.onReportTimer(reason, ts);
        
        return ret;
    }
    
    public void setBluetoothManagementEnabled(boolean enable) {

        if(checkSdkCreated() == false)
            return;

        if (AudioDeviceManager.btManager != null) {
            Logger.debug("BluetoothConfig", "enableBluetoothManagement:" + enable);
        }
    }

    public void prepareBluetoothSpeaker(boolean enable) {
        if(checkSdkCreated() == false)
            return;
        if (AudioDeviceManager.btManager != null) {
            Logger.debug("BluetoothConfig", "setDefaultToBluetooth:" + enable);
        }
    }

    /**
     * The interface updates first and then the device manager re-routes.
     */
    public void changeSpeakerType() {

        if (checkSdkCreated() == false)
            return;

        mMediaInterface.changeSpeakerType();
        mADM.changeSpeakerType();
    }

    public void setStereoPlayer(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + enable);
        
        if (checkSdkCreated() == false)
            return;
        
        mMediaInterface.setStereoPlayer(enable);
    }
    
    public void setPlayerMaxCount(int max) {
            Logger.debug(TAG, "[YYMediaAPI]setPlayerMaxCount=" + max);
    
        
            if (checkSdkCreated() == false)
                return;
    
            mMediaInterface.setPlayerMaxCount(max);
    }


    /**
     * BIND_AUTO_CREATE starts the service if needed. The result of bindService is not checked, and
     * mIsBound is set only in the callback.
     */
    private void doBindService() {
        Logger.debug(TAG, "[YYMedia]start bind yymedia service.");

       	Intent intent = new Intent(mContext, YYMediaService.class);
       	mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * When crashEnabled is set through enableUnBindTest, the unbind is skipped and mIsBound keeps
     * its value.
     */
    private void doUnBindService() {
        if(SdkConfig.getInstance().crashEnabled == false) {
            Logger.debug(TAG, "[YYMedia]start unbind yymedia service.");
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }  

    /**
     * The listener is cleared first so a late connection no longer reaches the caller; the SDK is
     * then released before the service is unbound.
     */
    public void release() {

        Logger.info(TAG, "[YYMediaAPI]release yymedia service.");

        mListener = null;

        releaseSdk();

        doUnBindService();
    }

    /**
     * Unlike release, keeps the listener, the binding and the created SDK, and only resets
     * per-call state.
     */
    public void releaseForResident() {
        Logger.info(TAG, "[YYMediaAPI]release yymedia service.");
        releaseSdkForResident();
    }

    public int getRTT() {

        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getRTT();
    }   
    
    public int getRTTMS() {

        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getRTTMS();
    }
    
    public int getRTTRS() {

        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getRTTRS();
    }       

    public void getAudioPlayStat(int[] outLeftTime) {
        if(!checkSdkCreated())
            return;
        mMediaInterface.getAudioPlayStat(outLeftTime);
    }
    
    public void getAudioSendStat(int[] stats) {
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.getAudioSendStat(stats);
    }

    public int getMissingRate() {
        Logger.debug(TAG, "[YYMediaAPI]getMissingRate");

        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getMissingRate();
    }

    public int getKeyAudioPacketPaddingSize() {
        if (!checkSdkCreated())
            return 0;
        return mMediaInterface.getKeyAudioPacketPaddingSize();
    }

    public int getBytesRead() {  
        
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getBytesRead();
    }   
    
    public int getBytesWrite() {   
        
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getBytesWrite();
    }
    
    public int getBytesReadPerSecond() {  
        
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getBytesReadPerSecond();
    }   
    
    public int getBytesWritePerSecond() {   
        
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getBytesWritePerSecond();
    }
    
    public long getTotalBytesRead() {
        
        if (!checkSdkCreated())
            return 0;
        return mMediaInterface.getTotalBytesRead();
    }

    public long getTotalBytesWrite() {
        
        if (!checkSdkCreated())
            return 0;
        return mMediaInterface.getTotalBytesWrite();
    }
    
    public int getFirstConnectionType() {

        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getFirstConnectionType();
    }   
    
    public int getSocketType() {   
        
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getSocketType();
    }      

    public int getEncryptionStatus() {   
        
        if(!checkSdkCreated())
            return 0;
        return mMediaInterface.getEncryptionStatus();
    }

    public void getAvSyncStatus(int[] stats) {
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.getAvSyncStatus(stats);
    }

    public enum MediaDisconnectErrorType
    {
        TOKEN_ERROR(401);

        private final int value;

        MediaDisconnectErrorType(int value) {
            this.value = value;
        }

        public int Media_DisconnectErrorType() {
            return value;
        }
    };
    
    public interface IMediaSideCallback {
        // uid: uid of which user send this media side info
        void onRecvMediaSideInfo(long uid, ByteBuffer data, int length);
    };

    /**
     * Only the ordinal reaches the interface in putGameData, so reordering these constants changes
     * the number sent; the same holds for GameDataTransModel and MicconnectMode.
     */
    public enum GameDataType {
        Full,Increment
    }

    public enum GameDataTransModel {
        ReliableTransmission,Penetrate ,DoubleTrans
    }
    
    public interface onAudioVolumeInfoListener {

        void onAudioVolumeIndication(AudioVolumeInfo[] volumeInfoList, int count, int vad);
        void onActiveSpeaker(long vid);
    }
    
    public interface onAudioFrameListener {

        void onRecordFrame(byte[] data, int lenSample, int sampleRate, int channels, int bytesPerSample);

        void onPlaybackFrame(byte[] data, int lenSample, int sampleRate, int channels, int bytesPerSample);

        void onEffectFileFrame(byte[] data, int lenSample, int sampleRate, int channels, int bytesPerSample);
    }
    
    public interface onKaraokePlayerStatusListener {
        
        void onAudioMixingStateChanged(int stateCode, int errCode);
    }

    /**
     * Registered through setMediaReadyListener, which also hands it to the device manager, so
     * connection events can come from either side.
     */
    public interface OnMediaConnectionStatusListener {

        void onMediaConnectionStatusChange(int status);

        void onMediaConnectionStatusChange(int status, long ddwErr );

        void onMediaConnectionStatusChange(int status, String stServerAddr, HashMap<String, String> info, HashMap<String, Long> logicinfo );

        void onMediaConnectionStatusChange(int status, long channelId, long uid, short error );
        
        void onMediaConnectionStatusChange(int status, int errorCode, int[] extraList, short[][] usernameList, short[][] ipList, long msCookie, long avSyncEnableText,
                                              byte[] avsyncStatus, int msListSize, int compactMode );
        
        void onMediaConnectionStatusChange(int status, long[] uidList);
    }

    public interface OnRecvTransmissionDataListener {

        void onRecvTransmissionData(byte[] data, int length);
    }

    public interface OnGameDataRecvListener {
        
        void OnGameDataRecv(byte[] data, int length);
    }

    public interface OnSpeakerChangeListener {

        void onSpeakerChange(long[] speakers, int totalVolume);
    }

    public interface LocalSpeakChangeListener {

        void onLocalSpeakChange(int state);
    }

    public interface LocalSpeakVolListener {

        void onLocalSpeakVol(int volume);
    }

    public interface VoiceDetectListener {

        void onVoiceDetect(int[] volumes, int count);
    }

    public interface CallerFeeUseoutListener {

        void onCallerFeeUseout(long uid, long value);
    }

    public interface OnPeriodNotifyVoiceResentListener {

        void onPeriodNotifyVoiceResent(int count);
    }
    
    public void setAudioQuality(int param) {
        
        Logger.debug(TAG, "[YYMediaAPI]setAudioQuality:" + param);    
        if(!checkSdkCreated())
            return;
        mMediaInterface.setAudioQuality(param);
    }

    /**
     * Validates the range 0 to 2 before the creation check, so 3 returns false even without an
     * SDK. A valid count returns true even when the SDK is missing and the value is dropped.
     */
    public boolean setConnectionNumber(int count) {
        Logger.debug(TAG, "[YYMediaAPI]setConnectionNumber:" + count);
        
        if (count > 2 || count < 0)
            return false;
        
        if(checkSdkCreated())
            mMediaInterface.setConnectionNumber(count);
        return true;
    }
    
    public void enableSendDoubleVoice(boolean enable) {
        
        Logger.debug(TAG, "[YYMediaAPI]enableSendDoubleVoice:" + enable);         
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.enableSendDoubleVoice(enable);
    }
    
    public void setVadConfig(int threshold, int frameCount) {
        Logger.debug(TAG, "[YYMediaAPI]setVadConfig:" + threshold + "," + frameCount);
        if (checkSdkCreated() == false)
            return;
        mMediaInterface.setVadConfig(threshold, frameCount);
        
    }
    
    public void setLocalVadConfig(int threshold, int frameCount){
        
    }
    /**
     * The array length is logged before the creation check, so a null array throws even without an
     * SDK.
     */
    public void setSeatUids(long[] seatUids) {

        Logger.debug(TAG, "[YYMediaAPI]setOnSeatList size:" + seatUids.length);
        if(!checkSdkCreated())
            return;

        mSeatUidCount = seatUids.length;
        mMediaInterface.setSeatUids(seatUids);
    }
    public void setPeerAliveThreshold(int threshold) {
        if(!checkSdkCreated())
            return;
        mMediaInterface.setPeerAliveThreshold(threshold);
        
    }
    
    public void setOnPeriodNotifyVoiceResentListener(OnPeriodNotifyVoiceResentListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:" + listener);
        
        mOnPeriodNotifyVoiceResentListener = listener;
    }

    
    /**
     * A null key array is ignored; the values array is passed through unchecked.
     */
    public void setConfigs(int[] keys, int[] values) {
        
        if(!checkSdkCreated())
            return;
        
        if(keys == null)
            return;
        
        mMediaInterface.setConfigs(keys, values);
    }    

    public byte[] getConnectorTrace() {

        Logger.debug(TAG, "[YYMediaAPI] getConnectorTrace");
        if(!checkSdkCreated())
            return null;
        return mMediaInterface.getConnectorTrace();
    }
    
    public void setExchangeInfoWithPC(byte[] clientInfo, boolean isCaller,
            boolean hideYyid, boolean syncClient) {

        if(!checkSdkCreated())
            return;
        mMediaInterface.setExchangeInfoWithPC(clientInfo, isCaller, hideYyid, syncClient);
    }

    public byte[] getExchangeInfoWithPC(boolean isCaller, boolean hideYyid,
                                    boolean syncClient, long ts) {
        if(!checkSdkCreated())
            return null;
        return mMediaInterface.getExchangeInfoWithPC(isCaller, hideYyid, syncClient, ts);
    }

    public void enablePeerAliveCheck(boolean enabled) {
        Logger.debug(TAG, "[YYMediaAPI]enable PeerAliveCheck:" + enabled);      
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.enablePeerAliveCheck(enabled);
    }

    public void enableCompactVoiceHeader(boolean enabled) {
        Logger.debug(TAG, "[YYMediaAPI]enable CompactVoiceHeader:" + enabled);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableCompactVoiceHeader(enabled);
    }

    public void enableAudioLoop(boolean isAudioLoop) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioLoop:" + isAudioLoop);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableAudioLoop(isAudioLoop);
    }

    public boolean isAudioRSEnable() {
        if (!checkSdkCreated())
            return false;
        return mMediaInterface.isAudioRSEnable();
    }

    public void enableYYCallAudioRS(boolean isYYCallAudioRS) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioYYCallAudioRS:" + isYYCallAudioRS);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableYYCallAudioRS(isYYCallAudioRS);
    }
    
    public void enableSupportFastMode(boolean isSupportFastMode) {
        Logger.debug(TAG, "[YYMediaAPI]enable SupportFastMode:" + isSupportFastMode);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableSupportFastMode(isSupportFastMode);
    }
    
    public boolean isFastModeEnable() {
        if (!checkSdkCreated())
            return false;
        return mMediaInterface.isFastModeEnable();
    }
    
    public void getFastStat(int[] fastStat) {
        if (!checkSdkCreated())
            return;
        mMediaInterface.getFastStat(fastStat);
    }
    
    public void enableNewRS(boolean isNewRS) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioNewRS:" + isNewRS);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableNewRS(isNewRS);
    }

    /**
     * Stored before the creation check so setCallAccepted honours it even when set early.
     */
    public void enableVoipCall(boolean enabled) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioVoipCall:" + enabled);
        mIsVoipCall = enabled;
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableVoipCall(enabled);
    }
    
    public void enableMultiFrameSwitch(boolean is4FrameOpen) {
        Logger.debug(TAG, "[YYMediaAPI]enable MultiFrame:" + is4FrameOpen);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableMultiFrameSwitch(is4FrameOpen);
    }
    public void enableCongAvoid(boolean isCongAvoidOpen) {
        Logger.debug(TAG, "[YYMediaAPI]enable CongAvoid:" + isCongAvoidOpen);
        if (!checkSdkCreated())
            return;
        mMediaInterface.enableCongAvoid(isCongAvoidOpen);
    }

    public void enableAEC(boolean bEnableAEC) {  
        Logger.debug(TAG, "[YYMediaAPI]enableAEC:" + bEnableAEC);       
        if(!checkSdkCreated())
            return;
        mMediaInterface.enableAEC(bEnableAEC);
    }

    /**
     * The listener ends up in three places: the message handler, the device manager's
     * connectionListener, and the interface is told that one is present.
     */
    public void setMediaReadyListener(OnMediaConnectionStatusListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setMediaReadyListener:" + listener);
        if(!checkSdkCreated())
            return;
        mMessageHandler.setMediaReadyListener(listener);
        mADM.connectionListener = listener;
        mMediaInterface.setMediaReadyListener();
    }

    public void enableP2p(boolean isP2p, boolean onlyP2p) {
        if(!checkSdkCreated())
            return;
        mMediaInterface.enableP2p(isP2p, onlyP2p);
    }

    public boolean isInP2pMode() {
        if(!checkSdkCreated())
            return false;
        return mMediaInterface.isInP2pMode();
    }

    /**
     * The network types are written to SdkEnvironment even when the SDK is missing; the interface
     * then also gets a local IP of 0.
     */
    public void updatePeersNetworkType(int netType, int peerNetType) {

        SdkEnvironment.localNetType = netType;
        SdkEnvironment.remoteNetType = peerNetType;
        if (!checkSdkCreated())
            return;
        mMediaInterface.updatePeersNetworkType(netType, peerNetType);
        mMediaInterface.updateLocalIp(0);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void switchToCallMode(boolean enable) {
        if (!checkSdkCreated())
            return;
        if (mADM == null) {
            return;
        }
    }
    
    public void fixCompactHeader(boolean fixCompactHeader) {
        Logger.info(TAG, "[YYMedia]fixCompactHeader=" + fixCompactHeader);

        if (!checkSdkCreated())
            return;

        mMediaInterface.fixCompactHeader(fixCompactHeader);
    }

    public void setRecvTransmissionDataListener(OnRecvTransmissionDataListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setTransmissionDataRecvListener:" + listener);

        if (!checkSdkCreated()) return;

        mMessageHandler.setRecvTransmissionDataListener(listener);
    }

    public void putGameData(byte[] data, GameDataType value) {
        if (!checkSdkCreated()) return;

        mMediaInterface.putGameData(data, value.ordinal());
    }

    public void resetGameStatus() {
        if (!checkSdkCreated()) return;

        mMediaInterface.resetGameStatus();

    }
    
    public void sendTransmissionData(byte[] data, long uid, int extraCode, boolean broadcast) {
        if (checkSdkCreated() == false)
        	return;
        mMediaInterface.sendTransmissionData(data, uid, extraCode, broadcast);
    }

    public void setGameTransModel(GameDataTransModel model) {
        if (!checkSdkCreated()) return;
        mMediaInterface.setGameTransModel(model.ordinal());
    }

    public void setOnGameDataRecvListener(OnGameDataRecvListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setOnGameDataRecvListener:" + listener);
        if (!checkSdkCreated()) return;
        mMessageHandler.setOnGameDataRecvListener(listener);
    }

    public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setOnSpeakerChangeListener:" + listener);
        
        if (!checkSdkCreated()) return;
        mMessageHandler.setOnSpeakerChangeListener(listener);
    }

    public void setLocalSpeakChangeListener(LocalSpeakChangeListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setLocalSpeakChangeListener:" + listener);
        
        if (!checkSdkCreated()) return;
        mMessageHandler.setLocalSpeakChangeListener(listener);
    }

    public void setLocalSpeakVolListener(LocalSpeakVolListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setLocalSpeakVolListener:" + listener);
        
        if (!checkSdkCreated()) return;
        mMessageHandler.setLocalSpeakVolListener(listener);
    }

    public void setVoiceDetectListener(VoiceDetectListener listener) {
        if (!checkSdkCreated()) return;
        mMessageHandler.setVoiceDetectListener(listener);
    }

    public void enableAnyFrame(boolean enabled) {
        Logger.info(TAG, "[YYMediaAPI]enableAnyFrame" + enabled);
        if (!checkSdkCreated()) return;
        mMediaInterface.enableAnyFrame(enabled);
    }

    public void setCallerFeeUseoutListener(CallerFeeUseoutListener listener) {
    	if (!checkSdkCreated()) return;
    	mMessageHandler.setCallerFeeUseoutListener(listener);
    }
    
    public void setCallConfig(int[] keys, int[] values) {
        Logger.info(TAG, "[YYMediaAPI]setCallConfig");
        
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.setCallConfig(keys, values);
    }
    
    /**
     * The route manager re-applies its mute state as soon as the background flag changes, so a
     * backgrounded app is muted or unmuted at once.
     */
    public void setBackground(boolean bg) {
        Logger.info(TAG, "[YYMediaAPI]setBackground");
        
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.setBackground(bg);
        if (AudioDeviceManager.routeManager != null) {
            AudioFocusManager afm = AudioDeviceManager.routeManager;
            afm.inBackground = bg;
            afm.applyMuteState();
        }
    }

    public void setRemoteBackground(long uid, boolean bg) {
        Logger.info(TAG, "[YYMediaAPI]setRemoteBackground");
        if(!checkSdkCreated())
            return;
        mMediaInterface.setRemoteBackground(uid, bg);
    }
    
    /**
     * 设置混说类型
     */
    public void setSessionType(SessionType type)
    {
        Logger.info(TAG, "setSessionType type=" + type);
        
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.setSessionType(type);
    }
    
    /**
     * set player role
     */
	public void setPlayerRole(PlayerRole playerRole) {
		// The interactive flag on the device manager is updated through the static instance before
		// the creation check. With the SDK present, only the plain User role counts as on mic, and
		// a sleeping monitor thread is interrupted so it reacts to the change without finishing
		// its sleep.
		Logger.debug(TAG, "setPlayerRole " + playerRole);
		mCurPlayerRole = playerRole;
		boolean enableInteractive = false;
		if (playerRole == PlayerRole.BroadcasterInteractive || playerRole == PlayerRole.UserInteractive) {
			enableInteractive = true;
		}
		AudioDeviceManager adm = null;
		if ((adm = AudioDeviceManager.instance) != null) {
			Logger.debug("AudioDeviceManager", "enableInteractive " + enableInteractive);
			adm.interactive = enableInteractive;
			adm.changeSpeakerType();
		}

		if (checkSdkCreated()) {
			mMediaInterface.setPlayerRole(playerRole);

			// 设置是否在麦上
			AudioDeviceManager audioDeviceManager = AudioDeviceManager.getInstance();
			audioDeviceManager.isRecording = playerRole != PlayerRole.User;
			Logger.debug("AudioDeviceManager", "OnMic:" + audioDeviceManager.isRecording);
			AudioDeviceManager.MonitorThread monitorThread = audioDeviceManager.monitorThread;
			if (monitorThread != null) {
				if (monitorThread.sleeping) {
					monitorThread.interrupt();
				}
			}
			mMediaInterface.setOnMicStatus(playerRole != PlayerRole.User);
		}

		// Two role transitions play a tone from the app files directory on a background-priority
		// thread: Broadcaster to BroadcasterInteractive plays UserJoinTone.wav, and User to
		// UserInteractive plays AcceptConnect.wav. Both preload then play with no completion
		// listener, and both calls do nothing if the SDK is gone by then.
		if (mLastPlayerRole == PlayerRole.Broadcaster && playerRole == PlayerRole.BroadcasterInteractive) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					File file = mContext.getFilesDir();
					preloadRingtone(file.getAbsolutePath() + File.separator + "UserJoinTone.wav");
					playPreloadedRingtone(null, false);
				}
			}).start();
		}

		if (mLastPlayerRole == PlayerRole.User && mCurPlayerRole == PlayerRole.UserInteractive) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					File file = mContext.getFilesDir();
					preloadRingtone(file.getAbsolutePath() + File.separator + "AcceptConnect.wav");
					playPreloadedRingtone(null, false);
				}
			}).start();
		}

		// Updated last so the transition checks above compare against the role that was active
		// before this call.
		mLastPlayerRole = playerRole;
	}

    
    public void enableMultiConferenceLivePolicy(boolean enabled) {
        Logger.info(TAG, "enableMultiConferenceLivePolicy enable:" + enabled);
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.enableMultiConferenceLivePolicy(enabled);
    }
    
    public void precautionMicconnect(PlayerRole role) {
        Logger.info(TAG, "precautionMicconnect, role" + role);

        if (!checkSdkCreated())
            return;

        // The device manager re-routes after the interface learns the upcoming role.
        mMediaInterface.precautionMicconnect(role);
        if (mADM != null) {
            mADM.changeSpeakerType();
        }
    }
    
    public void setHasMicconnectUser(boolean enabled) {
        if (!checkSdkCreated())
            return;
        mMediaInterface.setHasMicconnectUser(enabled);
    }
    
    public void setMicconnectMode(MicconnectMode mode) {
        if (!checkSdkCreated())
            return;
        mMediaInterface.setMicconnectMode(mode.ordinal());
    }
    
    /**
     * The trace flag on SdkConfig is set even when the SDK is missing.
     */
    public void enableMicTest(boolean enabled) {
        Logger.info(TAG, "[YYMediaAPI] enableMicTest:" + enabled);     
        
        if (checkSdkCreated())
            mMediaInterface.enableMicTest(enabled);
        SdkConfig sdkConfig =SdkConfig.getInstance();
        sdkConfig.traceEnabled = enabled;
    }

    public void addDtmfEvent(byte dtmf) {
        Logger.debug(TAG, "[YYMediaAPI]addDtmfEvent:" + dtmf);
        if(!checkSdkCreated())
            return;
        mMediaInterface.addDtmfEvent(dtmf);
    }


    /**
     * sIsDebug is set before the creation check, so enabling debug mode while the SDK is missing
     * makes this same call throw IllegalStateException.
     */
    public void setDebugMode(boolean debugMode, int showSubCmd) {
        Logger.debug(TAG, "[YYMediaAPI]setDebugMode:" + debugMode);
        sIsDebug = debugMode;
        Logger.setDebugEnabled(debugMode);
        if (!checkSdkCreated())
            return;
        mMediaInterface.setDebugMode(debugMode, showSubCmd);
    }

    /**
     * The interface is told only when enabling; the flag is stored in every case and later decides
     * whether stopPlayRingtone clears the listener.
     */
    public void enableResident(boolean enable) {
        if (checkSdkCreated() && enable) {
            mMediaInterface.enableResident();
        }
        mEnableResident = enable;
    }

    public void initLog() {
        if (!checkSdkCreated())
            return;
        mMediaInterface.initLog();
    }

    public void setLogHandler(Logger.MediaLogHandler logHandler) {
        if (!checkSdkCreated())
            return;
        mMediaInterface.setLogHandler(logHandler);
    }

    public String postAudioCmd(int cmd, int arg, boolean sync) {
        return MediaAudioCmd.post(this, cmd, arg, sync);
    }

    /**
     * A synchronous post drops the string and sends argument 0. Asynchronously, only command 1
     * does anything (starting karaoke on the given file); every other command is ignored, and "0"
     * is returned regardless.
     */
    public String postAudioCmd(int cmd, String arg, boolean sync) {
        if (sync)
            return MediaAudioCmd.post(this, cmd, 0, sync);

        switch (cmd) {
        case 1:
            startKaraoke(arg, 0, false, false);
            break;
        }
        return "0";
    }

    /**
     * Stored before the creation check so createSdk can apply it later.
     */
    public void setLiveVideoHost(boolean bLiveVideoHost)
    {
        mIsLiveVideoHost = bLiveVideoHost;
        if (!checkSdkCreated())
            return;
        mMediaInterface.setIsLiveHost(mIsLiveVideoHost);
    }

    /**
     * type holds one of the constants above and says how value is to be read; time accompanies the
     * event.
     */
    public static class StatEvent {
        public static final int STAT_EVENT_PLAY_LOSS_RATE = 0;
        public static final int STAT_EVENT_NET_RTT_MAX = 1;
        public static final int STAT_EVENT_NET_RTT_MIN = 2;
        public static final int STAT_EVENT_NET_RTT_AVG = 3;
        public static final int STAT_EVENT_PLAY_JITTER_LENGTH = 4;
        public static final int STAT_EVENT_PLAY_EMPTY_TIME_PERMIN = 5;
        public static final int STAT_EVENT_TOTAL_DELAY = 6;
        public static final int FIRST_FRAME_ARRIVED = 7;

        public float value;
        public int type;
        public long time;
    }

    public interface StatEventListener {
        void onStatEvent(StatEvent event);
    }

    public void setStatEventListener(StatEventListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setStatEventListener");
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.setStatEventListener(listener);
    }

    public void enablePlayRecord(boolean enable, int process_mode) {
        Logger.info(TAG, "enablePlayRecord " + enable + " " + process_mode);
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.enablePlayRecord(enable, process_mode);
    }
    
    public Pair<Long,Integer> playRecorderStart(String filePath) {
        Logger.info(TAG, "playRecorderStart " + filePath);
        Pair<Long,Integer> p = null;
        if(!checkSdkCreated())
            return p;
        return mMediaInterface.playRecorderStart(filePath);
    }
    public void playRecorderStartProcess() {
        Logger.info(TAG, "playRecorderStartProcess");
        if(!checkSdkCreated())
            return;
        mMediaInterface.playRecorderStartProcess();
    }
    public void playRecorderCancelProcess() {
        Logger.info(TAG, "playRecorderCancelProcess");
        
        if(!checkSdkCreated())
            return;
        mMediaInterface.playRecorderCancelProcess();
    }

    /**
     * Requires a bound service. Setting crashEnabled makes doUnBindService skip the unbind on
     * release.
     */
    public void enableUnBindTest(boolean enabled) {
        
        if(checkService() == false)
            return;
        
        SdkConfig.getInstance().crashEnabled = enabled;
    }

    public interface SdkDataListener {
        void insertGlobalRecvUdpPort(int key, long value);
        void clearGlobalRecvUdpPortMap();
        void eraseGlobalRecvUdpPort(int key);
        Map<Integer, Long> getGlobalRecvUdpPortMap();
    }

    public void setSdkDataListener(SdkDataListener listener) {
        Logger.info(TAG, "setSdkDataListener");
        if(!checkSdkCreated())
            return;
        mMediaInterface.setSdkDataListener(listener);
    }

    
    /**
     * 设置立体声推流
     */
    public void setIsUseStereoRecord(boolean yes)
    {
        Logger.info(TAG, "setIsUseStereoRecord");
        
        if(!checkSdkCreated())
            return;
        
        if (AudioDeviceManager.recordConfig != null) {
            AudioDeviceManager.recordConfig.useStereoRecord = yes;
        }
    }


    
    /**
     * 启用通讯模式
     */
    public void updateCommunicationMode(boolean useCallMode) {
        Logger.info(TAG, "updateCommunicationMode");

        if (!checkSdkCreated())
            return;

        PlayerRole playerRole;
        do {
            if(mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_GAME_STREAMING.ordinal()) {
                mIsUseCallMode = false;
                break;
            }

            if(mAudioScenario != AudioScenarioType.AUDIO_SCENARIO_DEFAULT.ordinal()
              && mAudioScenario != AudioScenarioType.AUDIO_SCENARIO_SHOWROOM.ordinal()
              && mAudioScenario != AudioScenarioType.AUDIO_SCENARIO_EDUCATION.ordinal()) {
                if(mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT.ordinal()
                   || mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_CHATROOM_GAMING.ordinal()) {
                    mIsUseCallMode = true;
                    break;
                }

                if(mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_MULTI_CONFERENCE.ordinal()) {
                    mIsUseCallMode = useCallMode;

                    // This branch applies the same two writes as the end of the method and returns
                    // early; changing one path means changing the other.
                    mMediaInterface.pollyMedia_setUseCommunicationMode(mIsUseCallMode);
                    mADM.isUseCommunicationMode = mIsUseCallMode;
                    return;
                }

                mIsUseCallMode = useCallMode;
                break;
            }

            if(mIsLiveMode) {
                playerRole = mCurPlayerRole;
                if (playerRole == PlayerRole.User) {
                    mIsUseCallMode = false;
                } else if (playerRole == PlayerRole.UserInteractive) {
                    mIsUseCallMode = true;
                }
                break;
            }

            mIsUseCallMode = true;
        }while(false);

        mMediaInterface.pollyMedia_setUseCommunicationMode(mIsUseCallMode);
        mADM.isUseCommunicationMode = mIsUseCallMode;
    }
    
    /**
     * Only changes the device manager's connection state (1 or -1); the interface is not told.
     */
    @Deprecated
    public void setIsUseCallMode(boolean enabled)
    {
        Logger.info(TAG, "setIsUseCallMode"); 
        
        if(!checkSdkCreated())
            return;
        
        mADM.connectionState = enabled ? 1 : -1;
    }
    
    /**
     * checkSdkCreated runs once for the log line and again for the guard, so in debug mode with no
     * SDK the log call itself throws. The call-mode flag used by updateCommunicationMode is not
     * changed here.
     */
    public void setUseCommunicationMode(boolean enabled) {
    	Logger.info(TAG, "setUseCommunicationMode enable:" + enabled + ", " + checkSdkCreated());
        
        if(!checkSdkCreated())
            return;
        
        mMediaInterface.pollyMedia_setUseCommunicationMode(enabled);
        mADM.connectionState = enabled ? 1 : -1;
    }

    public boolean isUseCommunicationMode() {
        boolean enabled = false;
        if (checkSdkCreated()) {
            enabled = mADM.isUseCommunicationMode();
        }
        Logger.info(TAG, "isUseCommunicationMode result:" + enabled);
        return enabled;
    }

    
    /**
     * Stored before the creation check so updateCommunicationMode and setAppType use it later;
     * always returns 0.
     */
    public int pollyMedia_setAudioProfile(int profile, int scenario, boolean isLiveMod) {
        
        Logger.info(TAG, "setAudioProfile profile " + profile + " scenario " + scenario + " isLiveMode " + isLiveMod);

        int ret = 0;
        
        mAudioProfile = profile;
        mAudioScenario = scenario;
        mIsLiveMode = isLiveMod;

        if(checkSdkCreated()) {
            mMediaInterface.setAudioProfile(mAudioProfile, mAudioScenario);
        }

        return ret;
    }
    
    /**
     * Forwards the current profile and scenario along with the types, and also updates the device
     * manager's app type.
     */
    public void setAppType(AppType appType, AppSubType appSubType) {
        Logger.debug(TAG, "setAppType appType " + appType + " appSubType " + appSubType);
        
        mAppType =  appType;
        mAppSubType = appSubType;

        if (checkSdkCreated()) {
            mMediaInterface.setAppType(mAppType, mAppSubType, mAudioProfile, mAudioScenario);
            mADM.appType = mAppType;
        }
    }
    
    /**
     * Only stored; it reaches the interface on the next createSdk or setAppType call.
     */
    public void setAppSubType(AppSubType appSubType)
    {
        mAppSubType = appSubType;
    }

    /**
     * Returns -1 when the SDK or the play config is missing, 0 when the default is recorded.
     */
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeakerphone)
    {
        Logger.info(TAG, "setDefaultAudioRoutetoSpeakerphone " + defaultToSpeakerphone);
        
        if (checkSdkCreated() == false)
            return -1;
        
        if(AudioDeviceManager.playConfig != null) {
            AudioDeviceManager.playConfig.defaultToSpeakerphone = defaultToSpeakerphone;
            return 0;
        }
        return -1;
    }

    public boolean isUsingHeadSetOrBlueTooth()
    {
        boolean enabled = false;
        
        if (checkSdkCreated()) {
            if (AudioDeviceManager.playConfig != null) {
                enabled = AudioDeviceManager.playConfig.isUsingHeadSetOrBlueTooth();
            }
        }
        Logger.info(TAG, "isUsingHeadSetOrBlueTooth -> " + enabled);
        return enabled;
    }

    public int setRecordMuteCapture(boolean b)
    {
        Logger.debug(TAG, "[YYMediaAPI]setRecordMuteCapture");
        
        if (checkSdkCreated() == false)
            return -1;
        mMediaInterface.setRecordMuteCapture(b);
        return 0;
    }

    public interface onAudioRouteChangeListener {

        int AUDIO_ROUTE_DEFAULT = -1;
        int AUDIO_ROUTE_HEADSET = 0;
        int AUDIO_ROUTE_EARPIECE = 1;
        int AUDIO_ROUTE_HEADSETNOMIC = 2;
        int AUDIO_ROUTE_SPEAKERPHONE = 3;
        int AUDIO_ROUTE_LOUDSPEAKER = 4;
        int AUDIO_ROUTE_HEADSETBLUETOOTH = 5;

        void onAudioRouteChanged(int variable);
    }

    /**
     * The listener lives on the play config, which releaseSdk nulls, so it must be set again after
     * each bind.
     */
    public void setAudioRouteChangeListener(onAudioRouteChangeListener listener) {
        Logger.debug(TAG, "[YYMediaAPI]setAudioRouteChangeListener");

        if (checkSdkCreated() == false)
            return;
        if (AudioDeviceManager.playConfig != null) {
            AudioDeviceManager.playConfig.routeChangeListener = listener;
        }

    }

    /**
     * Writes the device manager's headset flag directly, bypassing the broadcast-based detection.
     */
    public void setEarPhoneSupport(boolean bSupport)
    {
        Logger.debug(TAG, "[YYMediaAPI]setEarPhoneSupport " + bSupport);
        
        if(!checkSdkCreated())
            return;
        
        mADM.headsetPlugged = bSupport;
    }

    public void pollyMedia_enableInEarMonitoring(boolean enabled)
    {
        if (!checkSdkCreated())
            return;

        Logger.debug(TAG,"pollyMedia_enableInEarMonitoring : " + enabled);
        mMediaInterface.enableInEarMonitoring(enabled);
    }

    public void pollyMedia_setInEarMonitoringVolume(int volume)
    {
        if (!checkSdkCreated())
            return;

        Logger.debug(TAG,"pollyMedia_setInEarMonitoringVolume : " + volume);
        mMediaInterface.setInEarMonitoringVolume(volume);
    }

    public void pollyMedia_setInEarMonitoringVolumeRange(int minValue,int maxValue) {
        if (!checkSdkCreated())
            return;

        Logger.debug(TAG,"pollyMedia_setInEarMonitoringVolumeRange  minVolume: " + minValue + "   maxVolume: " + maxValue);
        mMediaInterface.setInEarMonitoringVolumeRange(minValue,maxValue);
    }

    /**
     * The listener is stored before the creation check and only when non-null, so passing null
     * keeps the previous one. The length is logged first, so audioData must be non-null.
     */
    public void playRingtone(byte[] audioData, onRingtoneCompletionListener listener, boolean forcePlay) {
        Logger.info(TAG, "[YYMediaAPI]playRingtone. pcm buffer length:" + audioData.length + ", loop:" + forcePlay);

        if (listener != null) {
            mMessageHandler.setRingtoneCompletingListener(listener);
        }

        if(!checkSdkCreated())
            return;

        mMediaInterface.playRingtone(audioData, forcePlay);
    }

    public void preloadRingtone(String wavFilePath) {
        Logger.info(TAG, "[YYMediaAPI]preloadRingtone. wav file path:" + wavFilePath);

        if(!checkSdkCreated()) {
            return;
        }

        mMediaInterface.preloadRingtone(wavFilePath);
    }

    /**
     * Same listener rule as playRingtone: null keeps any earlier completion listener.
     */
    public void playPreloadedRingtone(onRingtoneCompletionListener listener, boolean forcePlay) {
        Logger.info(TAG, "[YYMediaAPI]playPreloadedRingtone. loop:" + forcePlay);

        if (listener != null) {
            mMessageHandler.setRingtoneCompletingListener(listener);
        }

        if(!checkSdkCreated())
            return;

        mMediaInterface.playPreloadedRingtone(forcePlay);
    }

    /**
     * The completion listener is cleared only in resident mode; otherwise it stays for the next
     * ringtone.
     */
    public void stopPlayRingtone() {
        if(checkSdkCreated() == true)
            mMediaInterface.stopPlayRingtone();
        if (mEnableResident) {
            mMessageHandler.setRingtoneCompletingListener(null);
        }
    }

    public interface onRingtoneCompletionListener {
        public void onCompletion();
    }

    public interface onAudioEffectFilePlayerStatusListener {

        public void onAudioEffectStateChange(int audioEffectId, int stateCode, int errorCode);
    }

    public void setAudioEffectFilePlayerStatusListener(onAudioEffectFilePlayerStatusListener listener) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");

        if (!checkSdkCreated())
            return;

        mMessageHandler.setAudioEffectFilePlayerStatusListener(listener);
    }

    /**
     * Returns 1.0 when the SDK is missing.
     */
    public double pollyMedia_getEffectsVolume() {
        double volume = 1.0;

        if (!checkSdkCreated())
            return volume;

        volume = mMediaInterface.getEffectsVolume();
        return volume;
    }

    /**
     * The effect calls return -1 when the SDK is missing, and the interface's result otherwise.
     */
    public int pollyMedia_setEffectsVolume(double volume) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.setEffectsVolume(volume);
        return ret;
    }

    public int pollyMedia_playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, boolean sendEnabled) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish, sendEnabled);
        return ret;
    }


    public int pollyMedia_setVolumeOfEffect(int soundId, double volume) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.setVolumeOfEffect(soundId, volume);
        return ret;
    }

    public int pollyMedia_stopEffect(int soundId) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.stopEffect(soundId);
        return ret;
    }


    public int pollyMedia_stopAllEffects() {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.stopAllEffects();
        return ret;
    }


    public int pollyMedia_preloadEffect(int soundId, String filePath) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.preloadEffect(soundId, filePath);
        return ret;
    }


    public int pollyMedia_unloadEffect(int soundId) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.unloadEffect(soundId);
        return ret;
    }



    public int pollyMedia_pauseEffect(int soundId) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.pauseEffect(soundId);
        return ret;
    }


    public int pollyMedia_pauseAllEffects() {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.pauseAllEffects();
        return ret;
    }


    public int pollyMedia_resumeEffect(int soundId) {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.resumeEffect(soundId);
        return ret;
    }


    public int pollyMedia_resumeAllEffects() {
        int ret = -1;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.resumeAllEffects();
        return ret;
    }


    /**
     * Duration and position getters return 0 rather than -1 when the SDK is missing.
     */
    public int pollyMedia_getEffectFileDuration(int soundId) {
        int ret = 0;

        if (!checkSdkCreated())
            return ret;

        ret = mMediaInterface.getEffectFileDuration(soundId);
        return ret;
    }


    public int pollyMedia_getCurrentEffectFilePlayPosition(int soundId) {
        int position = 0;

        if (!checkSdkCreated())
            return position;

        position = mMediaInterface.getCurrentEffectFilePlayPosition(soundId);
        return position;
    }

    /**
     * Unlike the other effect setters, returns 0 rather than -1 when the SDK is missing.
     */
    public int pollyMedia_setCurrentEffectFilePlayPosition(int soundId, int pos) {

        if (!checkSdkCreated())
            return 0;
        return mMediaInterface.setCurrentEffectFilePlayPosition(soundId, pos);
    }
}
