/*
 * Holds the playback settings: device code, stream type, sample rate, channel mask and buffer
 * frames. syncConfig copies them from an AudioConfigState under the lock and also writes
 * volumeStream into the global AppConfig. Frame and 20-unit buffer sizes come from the sample rate
 * and channel mask, and describe builds a log line. isUsingHeadSetOrBlueTooth asks
 * AudioDeviceManager's static detector and route objects about plugged devices. setLooping,
 * besides storing the flag, can start AudioDeviceManager.changeSpeakerType once until
 * speakerTypeChangeLaunched is cleared.
 */
package audio.play;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.SdkEnvironment;

import app.log.Logger;
import app.audio2.AppConfig;
import app.audio2.AudioConfigState;
import app.audio2.AudioDeviceManager;
import app.audio2.AudioHeadsetDetector;
import app.audio2.AudioRouteInfo;
import app.audio2.BluetoothController;

public class AudioPlayConfig {

    public Context context;
    public AudioManager audioManager;
    public boolean started = false;

    public Object lock;

    /**
     * Device code in the scheme used by describeDevice, with -1 meaning none.
     */
    public int inputDevice = -1;

    public int streamType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 44100;
    /**
     * Holds a channel mask, not a count; getChannelCount maps CHANNEL_OUT_MONO to 1 and every
     * other value, this initial one included, to 2.
     */
    public int channelCount = AudioFormat.CHANNEL_IN_STEREO;

    /**
     * Default until syncConfig copies config.bufferFrames.
     */
    public int bufferFrames = 3;
    public int format = AudioFormat.ENCODING_PCM_16BIT;
    public int playMode = 0;
    public int mFixedRecordBufferSize = 0;
    /** Set by setDefaultAudioRoutetoSpeakerphone: the speaker is chosen when no device is plugged. */
    public boolean defaultToSpeakerphone = false;

    public volatile boolean looping = false;

    public YYMedia.onAudioRouteChangeListener routeChangeListener = null;

    public int routeChangeCount = 0;

    /**
     * Codes 4 and 5 mean Bluetooth SCO and A2DP here, while on the record side code 5 is
     * "Builtin".
     */
    public static String describeDevice(int v) {

        String str = "Unknown Device";
        switch (v) {
            case -1:
                str = "None";
                break;
            case 0:
                str = "Speakerphone";
                break;
            case 1:
                str = "Earphone";
                break;
            case 2:
                str = "Wired Headset";
                break;
            case 3:
                str = "Wired Earpiece";
                break;
            case 4:
                str = "Bluetooth Sco";
                break;
            case 5:
                str = "Bluetooth A2dp";
                break;
        }

        return str;
    }

    /**
     * Only the voice-call and music streams get labels; any other stream prints "Unknown Stream".
     */
    public static String describeStream(int v) {

        String type = "Unknown Stream";
        switch (v) {
            case AudioManager.STREAM_VOICE_CALL:
                type = "Voice";
                break;
            case AudioManager.STREAM_MUSIC:
                type = "Media";
                break;
        }

        return type;
    }

    public static String describeChannel(int v) {
        String ch = "Unknown Channel";
        switch (v) {
            case AudioFormat.CHANNEL_OUT_MONO:
                ch = "Mono";
                break;
            case AudioFormat.CHANNEL_OUT_STEREO:
                ch = "Stereo";
                break;
        }

        return ch;
    }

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

    public int getChannelCount() {
        // One channel for mono output, two otherwise.
        return (channelCount == AudioFormat.CHANNEL_OUT_MONO) ? 1 : 2;
    }

    public AudioPlayConfig(Context activity) {
        Logger.info("StartSeq", "AudioPlayConfig constructor");
        this.context = activity;
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        this.lock = new Object();
    }

    public String describe() {
        String outstr = "Play Device: ";

        AudioParams audioParams = AudioParams.inst();
        if (audioParams != null && audioParams.isUsingOpenslPlay()) {
            outstr += "OpenSL ";
            if (SdkEnvironment.CONFIG.openslPlayConfig != 0) {
                // The second and fourth fields are the constants 0 and 4, so the tail always reads
                // ",0," and ",40ms."; a buffer time of 2 prints "20ms".
                outstr += "conf: " + SdkEnvironment.CONFIG.openslPlaySampleRate + "kHz," + 0 + "," + SdkEnvironment.CONFIG.openslPlayBufferTime + "0ms," + 4 + "0ms. ";
            }
        }

        outstr += describeDevice(inputDevice);
        outstr += ", " + describeStream(streamType);

        outstr += ", " + describeChannel(channelCount);
        outstr += ", " + describeSampleRate(sampleRate);
        return outstr;
    }

    /**
     * Assumes 16-bit samples at 2 bytes each and does not consult format: mono gives 2, anything
     * else 4.
     */
    public int getBytesPerFrame() {
        return 2 * getChannelCount();
    }

    public int getBufferSize() {
        // Bytes for 20 time units of audio; at 44100 stereo: 44100*20*2*2/1000 = 3528, multiplying
        // before dividing so no fraction is lost.
        return sampleRate * 20 * 2 * getChannelCount() / 1000;
    }

    public void syncConfig(AudioConfigState config) {
        synchronized (lock) {
            inputDevice = config.type;
            // Writes global AppConfig state; the lock guards only this object's fields, not that
            // write.
            AppConfig.config.audioType = config.volumeStream;
            streamType = config.streamType;
            sampleRate = config.playSampleRate;
            channelCount = config.playChannelCount;
            bufferFrames = config.bufferFrames;
        }
    }

    /**
     * Compares device, stream, rate and channel mask only, so a change in bufferFrames alone
     * returns false.
     */
    public boolean settingChanged(AudioConfigState old, AudioConfigState config) {
        boolean changed = false;
        if (old.type != config.type) {
            changed = true;
        } else if (old.streamType != config.streamType) {
            changed = true;
        } else if (old.playSampleRate != config.playSampleRate) {
            changed = true;
        } else if (old.playChannelCount != config.playChannelCount) {
            changed = true;
        }
        return changed;
    }

    public boolean isUsingHeadSetOrBlueTooth() {
        boolean speakerRouted = false;

        final AudioDeviceManager dmgr = AudioDeviceManager.getInstance();
        final AudioRouteInfo routeInfo = AudioDeviceManager.btManager;
        final BluetoothController bluetoothController = dmgr.bluetoothController;
        final AudioHeadsetDetector headsetDetector = AudioDeviceManager.focusManager;
        // The two wired clauses together mean any wired plug counts, with or without a mic;
        // otherwise a connected Bluetooth headset, or speaker routing while A2DP is connected,
        // makes the result true.
        if (headsetDetector.isWiredPlugged() && headsetDetector.hasMicrophone()
                || (bluetoothController != null && bluetoothController.isHeadsetConnected())
                || (routeInfo.isSpeakerRouted() && (bluetoothController != null && bluetoothController.isA2dpConnected()))
                || (headsetDetector.isWiredPlugged() && !headsetDetector.hasMicrophone()))
            speakerRouted = true;

        return speakerRouted;
    }

    public void setLooping(boolean val) {
        Logger.debug("AudioPlayConfig", "Player looping = " + val);
        looping = val;
        // Acts only when the manager exists, no change has been launched yet, and the manager's
        // shared playConfig is looping, which may not be this instance.
        if (AudioDeviceManager.getInstance() != null && !AudioDeviceManager.getInstance().speakerTypeChangeLaunched && AudioDeviceManager.playConfig.looping) {
            // The flag is set before the role checks, so a caller that is neither audience nor
            // host gets no speaker change and no retry until the flag is cleared.
            AudioDeviceManager.getInstance().speakerTypeChangeLaunched = true;
            if (AudioDeviceManager.getInstance().isCaller) {
                if (AudioDeviceManager.getInstance().isAudience || AudioDeviceManager.getInstance().isHost) {
                    Logger.warn("AudioDeviceManager", "Karaoking, launch delayed changeSpeakerType() when call accepted");
                    AudioDeviceManager.getInstance().changeSpeakerType();
                }
            } else {
                Logger.warn("AudioDeviceManager", "As an answerer, launch delayed changeSpeakerType() when call accepted");
                AudioDeviceManager.getInstance().changeSpeakerType();
            }
        }
    }


}
