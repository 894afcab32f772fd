/*
 * Keeps one process-wide AudioParams that audio components read and write through plain fields and
 * setters. init installs an instance holding the application context. inst returns that instance,
 * or creates a context-less one when init has not run, which init later replaces. Device queries
 * such as the native rate and the low-latency feature need the context and fall back quietly
 * without it. The numbered tuning values live in a 32-slot array read by index.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.ralbevan.mobile.util.SdkEnvironment;

import app.audio.stats.JitterStatistics;

/**
 * Audio device parameters shared by the device manager and the record and play threads: native
 * sample rate, current output route, headset and volume state, the numbered tuning parameters
 * and the jitter statistics. {@link #inst()} never returns null.
 */
public class AudioParams {
    /** Low-delay reduction of the play buffer threshold, in ms (0: off). */
    public static final int PARAM_LOW_DELAY = 20;
    /** System (AEC) delay in ms; a low delay is honoured only when this is positive. */
    public static final int PARAM_SYS_DELAY = 21;
    /** AudioTrack buffer size in 20 ms frames. */
    public static final int PARAM_PLAY_BUFFER_FRAMES = 22;
    /** AudioRecord buffer size in minimum buffers. */
    public static final int PARAM_RECORD_BUFFER_COUNT = 23;

    /**
     * volatile so that the unlocked first check in inst sees a fully built instance.
     */
    private static volatile AudioParams instance;

    private final Context context;
    private final JitterStatistics statistics;
    /**
     * Indexed by the PARAM_ constants; an index outside 0..31 throws
     * ArrayIndexOutOfBoundsException in getParamsFromIndex.
     */
    private final int[] params = new int[32];

    /**
     * Stays 48000 when the device reports no output sample rate.
     */
    public int nativeSampleRate = 48000;
    public int nativeFramesPerBuffer;
    public int headsetStatus;
    public int extraVol;
    public int audioOutRoute;
    public int openslStreamType;
    public int systemVol;
    public int systemMaxVol;
    public int recordSampleRate;
    public int recordChannelCount;
    public int playSampleRate;
    public int playChannelCount;
    public int audioTrackPlayingState;
    public int lastDeviceCommand;

    private AudioParams(Context context) {
        this.context = context;
        this.statistics = new JitterStatistics(context);
        // Defaults are a 4-frame (80 ms) AudioTrack buffer and a record buffer of two minimum
        // buffers; every other parameter starts at 0.
        params[PARAM_PLAY_BUFFER_FRAMES] = 4;
        params[PARAM_RECORD_BUFFER_COUNT] = 2;
    }

    public static synchronized void init(Context context) {
        // Also replaces a context-less instance created by an earlier inst call; once an instance
        // with a context exists, later calls change nothing.
        if (instance == null || instance.context == null) {
            // The application context is kept rather than the caller's, so an activity passed in
            // is not held.
            instance = new AudioParams(context.getApplicationContext());
        }
    }

    public static AudioParams inst() {
        if (instance == null) {
            synchronized (AudioParams.class) {
                if (instance == null) {
                    // Before init this instance has no context, so device queries return their
                    // fallbacks until init replaces it.
                    instance = new AudioParams(null);
                }
            }
        }
        return instance;
    }

    /** Reads the output sample rate and buffer size the device prefers. */
    public void setNativeSampleRate() {
        if (context == null) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A value that is not a whole number makes parseInt throw NumberFormatException.
        nativeSampleRate = parse(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE), nativeSampleRate);
        // Stays 0 when the device does not report a frames-per-buffer value.
        nativeFramesPerBuffer = parse(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER), 0);
    }

    private static int parse(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }

    public int getNativeSampleRate() {
        return nativeSampleRate;
    }

    /** The smallest mono 16-bit record buffer at {@code sampleRate}, in frames. */
    public int getNativeMinBufSizeInFrame(int sampleRate) {
        int bytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A mono 16-bit frame is two bytes, so 3840 bytes gives 1920 frames. A negative error code
        // from getMinBufferSize falls back to nativeFramesPerBuffer, which is 0 until
        // setNativeSampleRate has read it.
        return bytes > 0 ? bytes / 2 : nativeFramesPerBuffer;
    }

    public boolean isLowLatencyInputSupported() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public boolean isUsingOpenslRecord() {
        // Read from the shared SdkEnvironment configuration on every call, so a changed value
        // takes effect immediately.
        return SdkEnvironment.CONFIG.useOpenslRecord > 0;
    }

    public boolean isUsingOpenslPlay() {
        return SdkEnvironment.CONFIG.openslPlayConfig > 0;
    }

    /** -1 unknown, 0 none, 1 wired without mic, 2 wired with mic. */
    public void setHeadsetStatus(int status) {
        headsetStatus = status;
    }

    /** 0 earpiece, 1 speaker, 2 Bluetooth SCO, 3 wired headset, 4 USB or A2DP. */
    public void changeAudioOutRoute(int route) {
        audioOutRoute = route;
    }

    public void setOpenslStreamType(int streamType) {
        openslStreamType = streamType;
    }

    /** 1 while extra (beyond the system maximum) volume is applied. */
    public int getExtraVol() {
        return extraVol;
    }

    public void resetExtraVol() {
        extraVol = 0;
    }

    public void changeSystemVol(int volume, int maxVolume) {
        systemVol = volume;
        systemMaxVol = maxVolume;
    }

    public void setRecordSampleRateAndChannelCount(int sampleRate, int channelCount) {
        recordSampleRate = sampleRate;
        recordChannelCount = channelCount;
    }

    public void setPlaySampleRateAndChannelCount(int sampleRate, int channelCount) {
        playSampleRate = sampleRate;
        playChannelCount = channelCount;
    }

    public void setAudioTrackPlayingState(int state) {
        audioTrackPlayingState = state;
    }

    public void writeAudioDeviceCommand(int command) {
        lastDeviceCommand = command;
    }

    public int getParamsFromIndex(int index) {
        return params[index];
    }

    public int checkAudioParamsAecDelay() {
        // Returns the PARAM_SYS_DELAY slot as stored, which is 0 unless it has been set.
        return params[PARAM_SYS_DELAY];
    }

    public void clearLowDelaySetting() {
        // Only the low-delay slot is cleared; the system delay is left as it is.
        params[PARAM_LOW_DELAY] = 0;
    }

    public JitterStatistics getAudioStatisticsManager() {
        return statistics;
    }
}
