/*
 * Captures microphone audio on this thread and passes it to native code along one of two paths,
 * chosen once in run(). In the OpenSL ES path, native code does the recording and this thread only
 * polls every 2 seconds for restart requests. In the AudioRecord path, the thread reads 20 ms PCM
 * chunks in a loop and hands each one to writeNativeData. Both paths watch the shared
 * AudioRecordConfig taken from AudioDeviceManager: a set resetDone flag or a changed source or
 * format makes the thread rebuild its recorder and then call resetState. Recorder outcomes are
 * reported as numeric codes through notifyRecorderState, and stopRecord clears the volatile
 * running flag from another thread.
 */
package com.ralbevan.mobile.audio.cap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.audio2.AudioDeviceManager;
import app.audio.config.AudioRecordConfig;
import audio.lookup.IntegerLookup;
import app.audio.stats.JitterStatistics;
import app.log.Logger;

public class AudioRecordThread extends Thread {
    private static final String TAG = "AudioRecordThread";
    public static final int RECORD_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORD_CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO;
    public static final int RECORD_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int RECORD_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;
    /**
     * Number of consecutive reads returning zero or less that ends the AudioRecord loop;
     * failReadTimes goes back to 0 on every successful read.
     */
    private static final int READ_FAIL_THRESHOLD = 100;
    /**
     * Multiplied by micBuffReadLength, so a zero stage advances after 150 chunks of zero bytes.
     * For example, at 48 kHz mono 16-bit a chunk is 1920 bytes, so 288000 bytes, or about 3
     * seconds.
     */
    private static final int ALL_ZERO_DATA_LEN_THRESHOLD = 150;
    private static final boolean sRecordFromFile = false;
    private static final String sRecordFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioorg.wav";
    /**
     * One static worker thread shared by every instance, created at maximum Java priority, that
     * runs the timed reads while the config is pending. Because it has a single thread, a task
     * submitted while an earlier read is still blocked waits in its queue until that read returns.
     */
    private static ExecutorService executorService =
            Executors.newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    Thread ret = new Thread(r);
                    ret.setPriority(Thread.MAX_PRIORITY);
                    return ret;
                }
            });

    /**
     * Byte count skipped after reopening the test WAV file, so that reads start at the PCM samples
     * rather than the standard 44-byte header.
     */
    private static final int sWavHeader = 44;
    /**
     * filedMic* hold the parameters read back from the live AudioRecord by
     * fileCurrentRecordParams, and isParamsChanged compares them with the config. In the OpenSL
     * path filedMicType instead holds the preset taken from routeParams[3].
     */
    private int filedMicType = 0;
    private int filedMicChannel = 0;
    private int filedMicSampleRate = 0;
    private int filedMicSampleBit = 0;
    // format of the data handed to native code
    private static final int outChannelCount = 1;
    /**
     * Together with the channel and byte counts, this only sizes outBuff20msLength: 1 * 16000 * 2
     * * 20 / 1000 = 640 bytes per 20 ms.
     */
    private static final int outSampleRate = 16000;  // 16KHz
    private static final int outByteCount = 2;           // 16 bit
    /**
     * Stays 1 here; it is the channel count published to AudioParams on the OpenSL path.
     */
    private int filedMicChannelCount = 1;
    private int filedMicSampleByteCount = 0;
    private AudioDeviceManager mADM = null;
    private AudioRecordConfig mAudioRecordCon = null;

    /**
     * Written by stopRecord on the caller's thread and read by the loops on this thread; volatile
     * makes that write visible without locking.
     */
    private volatile boolean running = true;

    /**
     * Every chunk size below is derived from this interval, so changing it changes the read size,
     * the output size and the buffer rounding together.
     */
    private int timeInterval = 20;  // in ms
    /**
     * Reallocated by every call to newAudioRecorder with bufferLength bytes, which is the larger
     * of one mic read and one 640-byte output chunk.
     */
    private byte[] buffer;
    private int bufferLength = 0;
    /**
     * Bytes requested per read, which is 20 ms of audio at the configured rate and channel count.
     */
    private int micBuffReadLength = 0;
    private int outBuff20msLength = 0;
    private int failReadTimes = 0;
    /**
     * Zero bytes counted since the last stage change; attemptTimes is the stage, going 0, 1, 2.
     */
    private int allZeroDataLen = 0;
    private int attemptTimes = 0;
    /**
     * Cleared only after recovery from stage 2, and after that the zero scan is skipped for the
     * rest of run().
     */
    private boolean needDetectAllZero = true;
    /**
     * Set when native code took fewer bytes than were read; the flag is passed to the jitter
     * sample of the next iteration.
     */
    private boolean bufferOverflow = false;

    public AudioRecord recorder = null;
    private FileInputStream mRecordFile = null;
    /**
     * Counts reads that failed with ERROR_INVALID_OPERATION or ERROR_BAD_VALUE and were answered
     * with a reset; once it reaches 20, the next such error ends the loop.
     */
    private int readErrorTimes = 0;
    /**
     * Total bytes accepted by writeNativeData, which decides whether a read error comes early in
     * the recording or after data has flowed.
     */
    private int totalLength = 0;
    private int bound = 0;

    private native void updateAudioRecordAllZeroState(int sampleId);

    /**
     * Returns how many of size bytes native code accepted; a value below size sets bufferOverflow.
     */
    private native int writeNativeData(byte[] buffer, int size);

    private native int write8Kto16KNativeData(byte[] buffer, int size);

    private native void clearFarQueue();

    /* open sl es related method */
    private native boolean newOpenslRecord(int[] recordParams);

    private native boolean startOpenslRecording();

    private native boolean restartOpenslRecording(int[] recordParams);

    private native boolean stopOpenslRecording();

    private native boolean destroyOpenslRecord();

    private native boolean loadRecordSourceFile(String recordSourceFileName);

    private native boolean setPropertySampleRateAndBufferSize(int inputSampleRate, int inputBufSzInShorts);

    public AudioRecordThread() {
        running = true;
    }

    /**
     * Checks whether the configured OpenSL recording preset differs from the one in use.
     *
     * @return true if the preset has changed
     */
    private boolean isOpenslParamsChanged() {
        // Only the preset in routeParams[3] is compared, against filedMicType, which is set after
        // each successful create or restart. A null config counts as unchanged.
        if (mAudioRecordCon == null) {
            return false;
        }
        if (mAudioRecordCon.routeParams[3] != filedMicType) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the OpenSL recording has to be restarted.
     *
     * @return true if a reset was requested or the OpenSL params changed
     */
    private boolean shouldRestartOpenslRecording() {
        // Returns false whenever mADM is null; otherwise a pending reset request or a changed
        // preset triggers a restart.
        if (mADM != null) {
            return mAudioRecordCon.resetDone || isOpenslParamsChanged();
        }
        return false;
    }

    /**
     * Derives four OpenSL parameters from SdkEnvironment.CONFIG and writes them into the config's
     * own routeParams array. It then creates and starts the native recorder and polls until
     * running is false. Teardown always calls stop before destroy.
     */
    private void openslRecordRunloop() {
        // layout: [0] sample rate, [1] buffer size in frames, [2] frames per buffer, [3] recording preset
        int[] opensl_params = mAudioRecordCon.routeParams;
        AudioParams params = AudioParams.inst();

        // The configured rate is in kHz. The values 8, 16, 32 and 48 pass through unchanged as
        // 8000 to 48000 Hz.
        int useSampleRate = SdkEnvironment.CONFIG.openslRecordSampleRate * 1000;
        Logger.info("AudioRecordConfig", " input opensl_params:" + Arrays.toString(opensl_params));
        if (useSampleRate == 8000 || useSampleRate == 16000 || useSampleRate == 32000 || useSampleRate == 48000) {

        } else if (useSampleRate == 22000 || useSampleRate == 11000 || useSampleRate == 44000) {
            // Turns the rounded rates into the standard ones: 22000 + 22000/440 = 22050, 11000 +
            // 25 = 11025 and 44000 + 100 = 44100.
            useSampleRate = useSampleRate + useSampleRate / 440;
        } else {
            // Any other setting, including 0, is replaced by the default below.
            useSampleRate = 0;
        }

        if (0 == useSampleRate) {
            // use default sample rate when not set
            useSampleRate = 48000;

            // With low-latency input available, the device's native rate replaces 48000.
            if (null != params && params.isLowLatencyInputSupported()) {
                // use native (recommended) sample rate if possible
                useSampleRate = params.getNativeSampleRate();
            }
        }

        // Writes into the shared routeParams array, so the config object now holds the derived
        // values.
        opensl_params[0] = useSampleRate;

        int inputBufferSizeInFrames = SdkEnvironment.CONFIG.inputBufferSizeInFrames;

        if (0 == inputBufferSizeInFrames) {
            // An unset buffer size falls back to the native minimum, capped at 20 ms, which is
            // rate/50 frames; at 48000 Hz the cap is 960 frames.
            inputBufferSizeInFrames = params.getNativeMinBufSizeInFrame(useSampleRate);

            // the native min buffer size is capped at 20ms
            if (inputBufferSizeInFrames >= useSampleRate / 50) {
                inputBufferSizeInFrames = useSampleRate / 50;
            }
        }
        opensl_params[1] = inputBufferSizeInFrames;

        // Integer arithmetic rounds the level up to even before scaling: level 3 gives 4/2*20 =
        // 40, level 4 gives 5/2*20 = 40 and level 0 gives 0.
        int preferredFrames = (SdkEnvironment.CONFIG.framesPerBufferLevel + 1) / 2 * 20;

        // A value below the input buffer size, or of 990 or more, becomes twice the input buffer;
        // for example 960 frames gives 1920.
        if (preferredFrames < inputBufferSizeInFrames || preferredFrames >= 990) {
            preferredFrames = inputBufferSizeInFrames * 2;
        }

        // This is reached only when the input buffer size is also 0, since 0 is below any positive
        // size.
        if (0 == preferredFrames) {
            preferredFrames = 40;
        }

        opensl_params[2] = preferredFrames;

        int recordingPreset = SdkEnvironment.CONFIG.recordingPreset;
        // Presets 1 to 4 are kept as set, and anything else becomes 3.
        switch (recordingPreset) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                recordingPreset = 3;
        }

        opensl_params[3] = recordingPreset;

        // Gives native code the rate and buffer size before the recorder is created from the same
        // array.
        setPropertySampleRateAndBufferSize(opensl_params[0], opensl_params[1]);

        if (null != params) {
            params.setRecordSampleRateAndChannelCount(opensl_params[0], filedMicChannelCount);
        }
        // On a creation failure this returns after code 912, without calling stop or destroy and
        // without changing the looping flag.
        if (!newOpenslRecord(opensl_params)) {
            Logger.error(TAG, "new Opensl record failed");
            mADM.notifyRecorderState(912);
            return;
        }
        // Recorded only after a successful creation, so isOpenslParamsChanged compares against the
        // preset the recorder was built with.
        filedMicType = opensl_params[3];
        Logger.info(TAG, "new Opensl Record success");
        if (!startOpenslRecording()) {
            Logger.error(TAG, "start Opensl record failed");
            mADM.notifyRecorderState(912);
            stopOpenslRecording();
            destroyOpenslRecord();
            return;
        }
        mADM.notifyRecorderState(919);
        if (null != params) {
            params.setRecordSampleRateAndChannelCount(opensl_params[0],
                    filedMicChannelCount);
        }
        Logger.debug(TAG, "Opensl Record started");
        // The 2 s sleep means a restart request can wait up to 2 s before it is seen. The
        // interrupt from stopRecord cuts the sleep short, and the swallowed InterruptedException
        // sends control back to the running check.
        while (running) {
            if (shouldRestartOpenslRecording()) {
                // Re-reads the array from the config as it stands now. These values go straight to
                // native code without passing through the rate and buffer rules above.
                opensl_params = mAudioRecordCon.routeParams;
                String param_str = Arrays.toString(opensl_params);
                Logger.error(TAG, "OpenSLDevice restart param " + param_str);
                if (!restartOpenslRecording(opensl_params)) {
                    Logger.error(TAG, "restart Opensl record failed");
                    mADM.notifyRecorderState(912);
                    stopOpenslRecording();
                    destroyOpenslRecord();
                    return;
                }
                params.setRecordSampleRateAndChannelCount(opensl_params[0], filedMicChannelCount);
                filedMicType = opensl_params[3];
                // resetState runs only after a successful restart; a failed restart returns before
                // it.
                mAudioRecordCon.resetState();
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            } catch (Exception e) {
                e.printStackTrace();
                Logger.fatal(TAG, "sleep interrupted by an unknown exception");
            }
        }
        // Reached only by the normal exit when running is cleared; the failure returns above skip
        // it.
        mAudioRecordCon.setLooping(false);
        stopOpenslRecording();
        destroyOpenslRecord();
        return;
    }

    /**
     * Sizes the read and output buffers from the config and computes the AudioRecord buffer size.
     * It then constructs the recorder, stores its actual parameters and publishes the rate and
     * channel count to AudioParams. It returns false after code 931 when no initialized recorder
     * could be built.
     */
    private boolean newAudioRecorder() {
        Logger.info(TAG, "About to new AudioRecord:" + mAudioRecordCon.describe());
        if (mAudioRecordCon == null) {
            mADM.notifyRecorderState(931);
            return false;
        }

        int audioSource = mAudioRecordCon.sourceType;
        int sampleRate = mAudioRecordCon.sampleRate;
        int channelConfig = mAudioRecordCon.channelConfig;
        int sampleByteCount = 2;

        int channelCount = 1;
        if (channelConfig == AudioRecordThread.RECORD_CHANNEL_STEREO) {
            channelCount = 2;
        }

        int buffSizeInBytes = 0;

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            Logger.warn(TAG, "AudioRecord.getMinBufferSize() failed: bufferSize=" + minBufferSize);
        }

        // For example, 48000 Hz mono gives 48000*20*1*2/1000 = 1920 bytes and stereo gives 3840.
        // At 8000 Hz mono it is only 320, so the 640-byte output size decides bufferLength.
        int mic_buff_len = sampleRate * timeInterval * channelCount * sampleByteCount / 1000;
        micBuffReadLength = mic_buff_len;
        int send_buf_len = outChannelCount * outSampleRate * outByteCount * timeInterval / 1000;
        outBuff20msLength = send_buf_len;
        bufferLength = send_buf_len > mic_buff_len ? send_buf_len : mic_buff_len;
        buffer = new byte[bufferLength];
        int bufferSize = bufferLength;
        int maxBufferSize = bufferLength;
        AudioParams params = AudioParams.inst();
        // The AudioRecord buffer starts at bufferLength multiplied by the factor that AudioParams
        // holds at index 23.
        maxBufferSize *= params.getParamsFromIndex(23);
        // round the minimal buffer size up to a whole number of read chunks
        if (minBufferSize > maxBufferSize) {
            // delta is one 20 ms read. At 48 kHz mono delta is 1920, so a minimum of 4000 becomes
            // 4000 + 1920 - 160 = 5760, exactly three reads, while 3840 stays as is.
            int delta = sampleRate * channelCount * sampleByteCount * timeInterval / 1000;
            if (0 != minBufferSize % delta) {
                maxBufferSize = minBufferSize + delta - minBufferSize % delta;
            } else {
                maxBufferSize = minBufferSize;
            }
        }
        bufferSize = maxBufferSize;
        // A failed construction, or an uninitialized recorder after its release and 200 ms pause,
        // leaves recorder null. That sends code 931 and leaves the loop.
        do {
            try {
                recorder = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                Logger.error(TAG, "new audio record failed due to illegal argument: " + iae.getMessage());
                recorder = null;
            } catch (Exception exception) {
                    exception.printStackTrace();
                    Logger.fatal(TAG, "New AudioRecord catched an unknown exception!");
                    recorder = null;
            }
            if (null != recorder && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.error(TAG, "audio record init failed using source:" + audioSource + ", state=" + recorder.getState() + ", retrying " + (buffSizeInBytes + 1));

                // release the uninitialized recorder and give the device a moment
                recorder.release();
                recorder = null;
                System.gc();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.fatal(TAG, "sleep interrupted by an unknown exception");
                }
            }
            if (null == recorder) {
                mADM.notifyRecorderState(931);
                break;
            }
        } while (null == recorder);

        if (null == recorder) {
            return false;
        }
        else if (recorder != null) {
            mADM.notifyRecorderState(919);
            Logger.info(TAG, "AudioRecord created: bufferSize=" + bufferSize + ", minBufferSize=" + minBufferSize);
            // Builds one debug line from the values the recorder reports back rather than the ones
            // requested.
            String toLog = "AudioRecord created, ";
            switch (recorder.getAudioSource()) {
                case MediaRecorder.AudioSource.MIC:
                    toLog += "AudioRecord params: Source MIC";
                    break;
                case MediaRecorder.AudioSource.DEFAULT:
                    toLog += "AudioRecord params: Source DEFAULT";
                    break;
                case 4:
                    toLog += "AudioRecord params: Source VOICE_CALL";
                    break;
                case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                    toLog += "AudioRecord params: Source VOICE_COMMUNICATION";
                    break;
                default:
                    toLog += "AudioRecord params: Source Unknown";
            }
            switch (recorder.getChannelConfiguration()) {
                case RECORD_CHANNEL_MONO:
                    toLog += ", Mono";
                    break;
                case RECORD_CHANNEL_STEREO:
                    toLog += ", Stereo";
                    break;
                default:
                    toLog += ", Unknown Channel";
            }
            switch (recorder.getSampleRate()) {
                case 48000:
                    toLog += ", 48KHz";
                    break;
                case 44100:
                    toLog += ", 44.1KHz";
                    break;
                case 16000:
                    toLog += ", 16KHz";
                    break;
                case 8000:
                    toLog += ", 8KHz";
                    break;
                default:
                    toLog += ", ??Hz";
            }
            switch (recorder.getAudioFormat()) {
                case AudioFormat.ENCODING_PCM_16BIT:
                    toLog += " 16bit.";
                    break;
                case AudioFormat.ENCODING_PCM_8BIT:
                    toLog += " 8bit.";
                    break;
                default:
                    toLog += " ?? bit.";
            }
            Logger.debug(TAG, toLog);
            // Stores the read-back source, rate, channel mask and format for isParamsChanged, then
            // publishes the requested rate and channel count.
            fileCurrentRecordParams(recorder);
            params.setRecordSampleRateAndChannelCount(sampleRate, channelCount);
        }

        return recorder != null;
    }

    /**
     * Calls stop only on an initialized recorder and ignores IllegalStateException. It always
     * releases the recorder and clears the field, so calling it twice is harmless.
     */
    private void stopAudioRecorder() {
        if (null != recorder) {

            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) { // only an initialized recorder can be stopped
                try {
                    recorder.stop();
                } catch (IllegalStateException ise) {
                    /* do nothing */
                } catch (Exception exception) {
                    Logger.fatal(TAG, "stop recorder encountered an unexpected exception");
                    exception.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Reads the values back from the recorder, so later comparisons use what the platform granted.
     */
    private void fileCurrentRecordParams(AudioRecord input) {
        this.filedMicType = input.getAudioSource();
        this.filedMicSampleRate = input.getSampleRate();
        this.filedMicChannel = input.getChannelConfiguration();
        this.filedMicSampleBit = input.getAudioFormat();
    }

    /**
     * Returns true when the live recorder's channel mask, source or rate differs from the config,
     * or its format is not 16-bit PCM. A null config gives false.
     */
    private boolean isParamsChanged() {
        if (null == mAudioRecordCon) {
            return false;
        } else {
            if ((filedMicChannel != mAudioRecordCon.channelConfig)
                    || (filedMicType != mAudioRecordCon.sourceType)
                    || (filedMicSampleRate != mAudioRecordCon.sampleRate)
                    || (filedMicSampleBit != RECORD_SAMPLE_16BIT)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void run() {
        // Raises the priority of the thread running this method, which is this recorder thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        mADM = AudioDeviceManager.getInstance();
        // Takes the static shared config object; every later check reads and writes its flags
        // directly.
        mAudioRecordCon = AudioDeviceManager.recordConfig;

        if (mAudioRecordCon == null) {
            mADM.notifyRecorderState(931);
            Logger.error(TAG, "AudioRecordThread mAudioRecordCon null!");
            return;
        }

        // The OpenSL branch returns when its own loop ends, so the rest of run() is the
        // AudioRecord path only.
        boolean useOpenSLES = SdkEnvironment.CONFIG.useOpenslRecord > 0;
        if (useOpenSLES) {
            Logger.warn(TAG, "AudioRecordThread use OpenSLES record!");
            openslRecordRunloop();
            return;
        }

        // init flow
        if (!newAudioRecorder()) {
            mADM.notifyRecorderState(912);
            Logger.error(TAG, "audio recorder create fail");
            return;
        }
        try {
            // An IllegalStateException ends the run with code 912 after release. Any other
            // exception is only logged, and the loop still starts.
            recorder.startRecording();
        } catch (IllegalStateException e) {
            mADM.notifyRecorderState(912);
            Logger.error(TAG, "recorder.startRecording(): IllegalStateException: " + e.getMessage());
            stopAudioRecorder();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.fatal(TAG, "start recording encountered an unexpected exception");
        }
        // start recorder loop
        mAudioRecordCon.setLooping(true);
        AudioParams params = AudioParams.inst();
        // Clears jitter history so the samples start with this recording session.
        params.getAudioStatisticsManager().recordJitter.reset();
        needDetectAllZero = true;
        while (running) {

            // Captured before any restart so the check after it can tell whether the parameter
            // comparison flipped during the rebuild.
            boolean oldFlag = isParamsChanged();
            boolean needRestart = mAudioRecordCon.resetDone || oldFlag;
            // check whether need restart
            if (needRestart) {
                Logger.warn(TAG, "recorder restart flag detected, preparing to restart");
                // The restart order is: release, garbage-collect, pause 100 ms, build a new
                // recorder, resetState, start, then clear the native far queue. If the pause is
                // interrupted and running is false, the loop ends.
                stopAudioRecorder();

                System.gc();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!running) {
                        break;
                    }
                }
                if (!newAudioRecorder()) {
                    mADM.notifyRecorderState(912);
                    Logger.error(TAG, "audio recorder reset fail");
                    break;
                }
                // Runs before startRecording, so a start failure still leaves the reset request
                // cleared.
                mAudioRecordCon.resetState();
                try {
                    recorder.startRecording();
                } catch (IllegalStateException e) {
                    mADM.notifyRecorderState(912);
                    Logger.error(TAG, "recorder.startRecording() when restarting: IllegalStateException: " + e.getMessage());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.fatal(TAG, "recorder startRecording encountered an unexpected exception!");
                }

                clearFarQueue();
                Logger.warn(TAG, "recorder restart completed.");
            }
            // After a restart caused by a parameter change, oldFlag is true and the rebuilt
            // recorder matches, so this is false. The loop goes round once more without reading
            // and finds no restart needed.
            if (isParamsChanged() != oldFlag) {
                // the configuration changed meanwhile, check it again
                continue;
            }

            int readSize = 0;

            // While the config is pending, the read runs on the single executor thread with a 2100
            // ms limit so a blocked read cannot hang this loop. It reads into its own array, copied
            // into buffer only when it ends in time, so a read that outlives the limit writes
            // nothing this loop uses.
            if (mAudioRecordCon.pending) {
                final byte[] readBuffer = new byte[micBuffReadLength];
                FutureTask<Integer> readTask = new FutureTask<Integer>(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return recorder.read(readBuffer, 0, readBuffer.length);
                    }
                });
                executorService.execute(readTask);

                try {
                    int TIMEOUT = 2100;
                    readSize = readTask.get(TIMEOUT, TimeUnit.MILLISECONDS);
                    // max(readSize, 0) makes a negative error code copy nothing, and buffer keeps
                    // its old bytes.
                    System.arraycopy(readBuffer, 0, buffer, 0, Math.max(readSize, 0));
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    Logger.error(TAG, "recorder read timeout");
                    // cancel(true) interrupts the worker thread. The -1 result is neither
                    // ERROR_INVALID_OPERATION nor ERROR_BAD_VALUE, so a timeout counts only toward
                    // failReadTimes.
                    readTask.cancel(true);
                    readSize = -1;
                }
            } else {
                // A plain blocking read straight into buffer, used while the config is not
                // pending.
                readSize = recorder.read(buffer, 0, micBuffReadLength);
            }

            JitterStatistics jitterStat = AudioParams.inst().getAudioStatisticsManager();
            long recordJitterTimestamp = SystemClock.elapsedRealtime();
            // One jitter sample is taken per iteration whether the read worked or not, flagged
            // with the previous write's overflow.
            jitterStat.recordJitter.addSample(recordJitterTimestamp, bufferOverflow);

            if (readSize > 0) {
                failReadTimes = 0;
                // A short read is logged but still scanned and forwarded with its actual length.
                if (readSize < micBuffReadLength) {
                    Logger.info(TAG, "recorder: read " + readSize + " bytes");
                }
                boolean allZero = true;
                // check whether the recorder delivers only zeros
                if (needDetectAllZero) {
                    // The scan stops at the first non-zero byte, so loud data costs one
                    // comparison.
                    for (int i = 0; i < readSize; i++) {
                        if (buffer[i] != 0) {
                            allZero = false;
                            break;
                        }
                    }

                    // Stages 0 and 1 count zero bytes. The first threshold marks a reset, since a
                    // rebuilt recorder may deliver data, and the second reports code 914. Non-zero
                    // data before stage 2 resets the count and tells native code which stage
                    // ended.
                    if (attemptTimes < 2) {
                        if (allZero) {
                            allZeroDataLen += readSize;
                            if (allZeroDataLen >= ALL_ZERO_DATA_LEN_THRESHOLD * micBuffReadLength) {
                                attemptTimes++;
                                if (attemptTimes == 1) {
                                    // The reset flag should be marked ONLY when it is in looping state
                                    if (mAudioRecordCon.looping) {
                                        Logger.notice("AudioRecordConfig", "Mark recorder for reset");
                                        mAudioRecordCon.resetDone = true;
                                    }
                                } else {
                                    Logger.debug(TAG, "notify allzero");
                                    mADM.notifyRecorderState(914);
                                    // Native code receives the stage number, 2 here. The recovery
                                    // branch below sends 0, and entry 8 of CODES moves between 1
                                    // and 0 in step with it.
                                    updateAudioRecordAllZeroState(attemptTimes);

                                    IntegerLookup.CODES.put(8, 1);
                                }
                                allZeroDataLen = 0;
                            }
                        } else {
                            // the data was all zero before but is not any more
                            if (0 != attemptTimes) {
                                updateAudioRecordAllZeroState(attemptTimes);
                            }
                            attemptTimes = 0;
                            // reset to 0 to start to detect allzero state again
                            allZeroDataLen = 0;
                        }
                    } else if (!allZero) {
                        Logger.debug(TAG, "notify reset allzero flag");
                        // notify allzero recovery
                        mADM.notifyRecorderState(921);
                        updateAudioRecordAllZeroState(0);
                        IntegerLookup.CODES.put(8, 0);

                        // stop detecting all zero
                        needDetectAllZero = false;
                    }
                }

                //if this is a test loop read the file and put it in the read buffer
                if (null != mRecordFile) {
                    int currRead = 0;
                    try {
                        currRead = mRecordFile.read(buffer, 0, readSize);
                    } catch (IOException e) {
                        /* do nothing */
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.fatal(TAG, "mRecordFile.read encountered an unexpected exception!");
                    }
                    // A short read means end of file or a failure. Reopening and skipping the
                    // header makes the next chunk continue from the first sample, looping the
                    // file.
                    if (currRead != readSize) {
                        try {
                            mRecordFile.close();
                            mRecordFile = null;
                            mRecordFile = new FileInputStream(sRecordFileName);
                            mRecordFile.skip(sWavHeader);
                        } catch (IOException e) {
                            /* do nothing */
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Logger.fatal(TAG, "mRecordFile.read encountered an unexpected exception!");
                        }
                    }
                }

                // send data
                int writenLen = writeNativeData(buffer, readSize);
                // Only accepted bytes are added to totalLength, and any shortfall sets
                // bufferOverflow for the next jitter sample.
                bufferOverflow = writenLen < readSize;
                totalLength += writenLen;
            } else { // read failed

                // Computed before the increment below, so the 21st such error ends the loop.
                boolean bLoopEnabled = readErrorTimes < 20;
                if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == AudioRecord.ERROR_BAD_VALUE) {
                    // An error within the first ten chunks of data, for example 19200 bytes at 48
                    // kHz mono, is treated as fatal instead of retried.
                    if (totalLength <= (10 * micBuffReadLength) || !bLoopEnabled) {
                        mADM.notifyRecorderState(912);
                        Logger.error(TAG, "audio record read error:" + readSize);
                        break;
                    }
                    ++readErrorTimes;
                    Logger.warn(TAG, "Mic may be rapped by another app, restart recorder to get it back, retrying " + readErrorTimes);
                    if (mAudioRecordCon.looping) {
                        Logger.notice("AudioRecordConfig", "Mark recorder for reset");
                        mAudioRecordCon.resetDone = true;
                    }
                }
                // Every non-positive read increments this, including zero-byte reads, timeouts and
                // reads that just marked a reset. A hundred in a row ends the loop with code 912.
                if (++failReadTimes >= READ_FAIL_THRESHOLD) {
                    mADM.notifyRecorderState(912);

                    Logger.error(TAG, "audio record read error, readTimes=" +
                                    failReadTimes +
                                    ", threshold=" + READ_FAIL_THRESHOLD +
                                    ", errorCode=" + readSize);

                    break;
                }
            }
        }
        // Shared cleanup for every break and for a normal stop: clear looping, reset the config
        // state, then stop, release and drop the recorder.
        mAudioRecordCon.setLooping(false);
        mAudioRecordCon.resetState();
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
                /* do nothing */
            } catch (Exception e) {
                e.printStackTrace();
                Logger.fatal(TAG, "stop recorder encountered an unexpected exception!");
            }
            recorder = null;
        }

        Logger.info(TAG, "Record ended, totalLength=" + totalLength);
    }

    /**
     * Called from another thread: it clears running, interrupts this thread to cut short any
     * sleep, and waits at most 2 s. It returns after that even if the thread is still running.
     */
    public void stopRecord() {
        running = false;
        interrupt();

        try {
            join(2000);
        } catch (InterruptedException iexception) {
            Logger.error("acme-audio-record", "Stop recorder record thread was interrupted.");
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.fatal(TAG, "joint thread encountered an unexpected exception!");
        }
    }
}
