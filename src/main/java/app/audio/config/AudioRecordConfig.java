/*
 * Holds the recording settings in one mutable object: input device code, audio source, sample rate
 * and channel mask. syncConfig copies them in from an AudioConfigState under the lock, and
 * recordSettingChanged compares two states on the same four fields. describe turns the current
 * values into one log line, using the static describe* helpers and getRecordMode. getRecordMode
 * picks a numeric mode from Bluetooth route info, SDK level and communication-mode state held by
 * AudioDeviceManager. looping and resetDone are volatile flags written through setLooping and
 * resetState.
 */
package app.audio.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.util.SdkEnvironment;

import app.log.Logger;
import app.audio2.AudioConfigState;
import app.audio2.AudioDeviceManager;
import app.audio2.AudioRouteInfo;

public class AudioRecordConfig {

    public Context context;

    public AudioManager audioManager;
    /**
     * Monitor that syncConfig holds while it copies the four fields and rewrites routeParams[3].
     */
    public Object lock;
    public boolean inited = false;
    /**
     * 当前录音设备
     */
    public int inputDevice = -1;
    public int sourceType = MediaRecorder.AudioSource.DEFAULT;
    public int sampleRate = 44100;
    public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Volatile, so a thread reading the flag without the lock sees the latest value written by
     * setLooping.
     */
    public volatile boolean looping = false;
    /**
     * Cleared by resetState; nothing in this class sets it to true.
     */
    public volatile boolean resetDone = false;
    public boolean pending = false;
    /** A USB audio input was found by the last device scan. */
    public boolean usbInputConnected = false;
    public boolean useStereoRecord = false;
    /**
     * Maps device codes -1 to 5 to labels and any other code to "Unknown Device"; getRecordMode
     * treats code 4 as the Bluetooth case.
     */
    public static String describeDevice(int v) {

        String str = "Unknown Device";
        switch (v) {
            case -1:
                str = "None";
                break;
            case 0:
                str = "Speaker Mic";
                break;
            case 1:
                str = "Earphone Mic";
                break;
            case 2:
                str = "Wired HeadMic";
                break;
            case 3:
                str = "Wired Earpiece";
                break;
            case 4:
                str = "Bluetooth Mic";
                break;
            case 5:
                str = "Builtin";
                break;
        }

        return str;
    }

    /**
     * Only DEFAULT, MIC, VOICE_CALL and VOICE_COMMUNICATION get labels; any other source, such as
     * CAMCORDER, prints "Unknown Source".
     */
    public static String describeSource(int v) {
        String audSource = "Unknown Source";
        switch (v) {
            case MediaRecorder.AudioSource.DEFAULT:
                audSource = "Source Default";
                break;
            case MediaRecorder.AudioSource.MIC:
                audSource = "Source Mic";
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                audSource = "Source Voice Call";
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                audSource = "Source Voice Comm";
                break;
        }

        return audSource;
    }

    public static String describeChannel(int v) {
        String ch = "Unknown Channel";
        switch (v) {
            case AudioFormat.CHANNEL_IN_MONO:
                ch = "Mono";
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                ch = "Stereo";
                break;
        }

        return ch;
    }

    /**
     * Matches exact rates only, so 22050 prints "?? Hz".
     */
    public static String describeSampleRate(int v) {
        String hz = "?? Hz";
        switch (v) {
            case 8000:
                hz = "8KHz";
                break;
            case 16000:
                hz = "16KHz";
                break;
            case 44100:
                hz = "44.1KHz";
                break;
            case 48000:
                hz = "48KHz";
                break;
        }

        return hz;
    }

    /**
     * Four route values read by index; in this class only index 3 changes, set by syncConfig to 4
     * or 3.
     */
    public int[] routeParams = new int[] {48000,  // for array index: 0
            1,  // for array index: 1 
            0,  // for array index: 2
            3  // for array index: 3
    };

    @TargetApi(11)
    public final int getRecordMode(int deviceType) {
        // Stays 0 when the device is not Bluetooth (or has no btManager) and communication mode is
        // off.
        int recordMode = 0;
        // 4: bluetooth device
        if (4 == deviceType) {
            final AudioRouteInfo routeInfo = AudioDeviceManager.btManager;
            if (routeInfo != null) {
                // An active recording selects the record-source getters and otherwise the
                // play-source getters, each split into three SDK tiers: below 21, 21 to 22, and 23
                // up; e.g. SDK 22 while recording gives getRecordBtSourceMid().
                if (AudioDeviceManager.getInstance().isRecordingActive()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        recordMode = routeInfo.getRecordBtSourceLegacy();
                    } else if (Build.VERSION.SDK_INT <= 22) {
                        recordMode = routeInfo.getRecordBtSourceMid();
                    } else {
                        recordMode = routeInfo.getRecordBtSourceModern();
                    }
                    return recordMode;
                } else {
                    if (Build.VERSION.SDK_INT < 21) {
                        recordMode = routeInfo.getPlayBtSourceLegacy();
                    } else if (Build.VERSION.SDK_INT <= 22) {
                        recordMode = routeInfo.getPlayBtSourceMid();
                    } else {
                        recordMode = routeInfo.getPlayBtSourceModern();
                    }
                    return recordMode;
                }
            }
        }
        if (AudioDeviceManager.getInstance().isUseCommunicationMode()) {
            // Below API 11 communication mode yields 2 instead of 3.
            if (Build.VERSION.SDK_INT >= 11) {
                recordMode = 3;
            } else {
                recordMode = 2;
            }
        }
        return recordMode;
    }

    /**
     * Fetches the AudioManager once and creates the lock, so syncConfig works only on a
     * constructed instance.
     */
    public AudioRecordConfig(Context activity) {
        Logger.info("StartSeq", "AudioRecordConfig constructor");
        this.context = activity;
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        this.lock = new Object();
    }

    /**
     * Example with no OpenSL: device 0, MIC, mono, 44100, mode 0 gives "Record Device:Speaker Mic,
     * Source Mic, Mono, 44.1KHz, mode 0".
     */
    public String describe() {
        String outstr = "Record Device:";

        AudioParams audioParams = AudioParams.inst();
        if (audioParams != null && audioParams.isUsingOpenslRecord()) {
            outstr += "OpenSL ";
            if (SdkEnvironment.CONFIG.useOpenslRecord != 0) {
                // The literals "0byte" and "0ms" are appended right after the values, so a buffer
                // time of 4 prints as "40ms".
                outstr += "conf: " + SdkEnvironment.CONFIG.openslRecordSampleRate + "kHz," + SdkEnvironment.CONFIG.openslRecordChannels + "," + SdkEnvironment.CONFIG.openslRecordBufferSize + "0byte," + SdkEnvironment.CONFIG.openslRecordBufferTime + "0ms. ";
            }
        }

        outstr += describeDevice(inputDevice);
        outstr += ", " + describeSource(sourceType);

        outstr += ", " + describeChannel(channelConfig);
        outstr += ", " + describeSampleRate(sampleRate);

        // Calls getRecordMode, so describing also queries AudioDeviceManager's singleton and
        // Bluetooth state.
        outstr += ", mode " + getRecordMode(inputDevice);

        return outstr;
    }

    public void syncConfig(AudioConfigState config) {
        synchronized (lock) {
            inputDevice = config.recordDevice;
            sourceType = config.sourceType;
            sampleRate = config.recordSampleRate;
            channelConfig = config.recordChannelConfig;

            // getMode() is read only at sync time; a later change of the AudioManager mode does
            // not reach routeParams[3] until the next syncConfig.
            if (sourceType == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                routeParams[3] = 4;
            else
                routeParams[3] = 3;
        }
    }

    /**
     * Returns true at the first difference among device, source, rate and channel mask; e.g. same
     * device but 16000 vs 48000 gives true, while other fields are not compared.
     */
    public boolean recordSettingChanged(AudioConfigState old, AudioConfigState config) {
        boolean changed = false;
        if (old.recordDevice != config.recordDevice) {
            changed = true;
        } else if (old.sourceType != config.sourceType) {
            changed = true;
        } else if (old.recordSampleRate != config.recordSampleRate) {
            changed = true;
        } else if (old.recordChannelConfig != config.recordChannelConfig) {
            changed = true;
        }
        return changed;
    }

    public void setLooping(boolean val){
        Logger.debug("AudioRecordConfig", "Recorder looping = " + val);
        looping = val;
    }

    public void resetState() {
        Logger.debug("AudioRecordConfig", "Recorder reset done");
        // Sets the flag to false even though the log line says the reset is done.
        resetDone = false;
    }
}
