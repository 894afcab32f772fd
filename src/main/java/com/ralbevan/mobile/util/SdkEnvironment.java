/*
 * Holds the media environment in static fields that any code may read or assign. It also holds one
 * shared Config instance that other components, such as AudioParams, consult for device settings.
 * reset clears only the two network types between sessions and leaves the directories and CONFIG
 * as they are. Config also keeps the listeners for configuration changes, plus two helpers that
 * turn raw entry bytes into values.
 */
package com.ralbevan.mobile.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide media environment: the output directories, the network types and the device
 * configuration that YYMedia reads when it creates the SDK.
 */
public final class SdkEnvironment {
    /**
     * A single final instance: the reference never changes, but every field inside it may be
     * reassigned at any time.
     */
    public static final Config CONFIG = new Config();

    public static String configOutputDir;
    public static String debugOutputDir;
    public static String appFilesDir;
    public static boolean debugFileOutputDirInit;
    public static int localNetType;
    public static int remoteNetType;

    private SdkEnvironment() {
    }

    /** Forgets the network types of the ended session; the device configuration stays. */
    public static void reset() {
        localNetType = 0;
        remoteNetType = 0;
    }

    /**
     * Device configuration entries. Each starts at the value its readers take as "not configured":
     * -1 for the forced camera orientation (0-7 force a rotation), true for face beautify (false
     * refuses it), 0 or false for the rest.
     */
    public static final class Config {
        /** Told when the configuration has changed. */
        public interface ConfigChangeListener {
            void onConfigChanged();
        }

        /**
         * A copy-on-write list, so listeners can be added or removed while others iterate it, and
         * each iteration sees a fixed snapshot.
         */
        public final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

        // video
        public boolean videoUseNv21;
        public boolean video10sFocus;
        public boolean videoUseYv12;
        public boolean preferAutoFocus;
        public boolean enableAutoAntibanding;
        public boolean faceBeautifyEnabled = true;
        public int forcedCameraOrientation = -1;
        public int videoEncodeConfig;
        public int videoDecodeConfig;
        public int hwEncodeConfig;
        public int hwDecodeConfig;
        public int localPlayHwConfig;
        public int videoForceDisableHwDecoder;
        public int softEncodeMode;
        public int avcColorFormat;
        public int hevcColorFormat;
        public int congestionControlMode;
        public int videoWebrtcAlgoSetting;
        public int cpuHeatVer;
        /**
         * Twelve slots; parseCpuHeatRelic fills at most this many when given this array.
         */
        public final int[] cpuHeatRelic = new int[12];

        // audio
        public int comfortNoiseDb;
        public int earFeedbackParams;
        public int useOpenslRecord;
        public int openslRecordSampleRate;
        public int openslRecordChannels;
        public int openslRecordBufferSize;
        public int openslRecordBufferTime;
        public int recordingPreset;
        public int inputBufferSizeInFrames;
        public int framesPerBufferLevel;
        public int openslPlayConfig;
        public int openslPlaySampleRate;
        public int openslPlayBufferTime;

        /** A flag entry is set when its first byte is neither 0 nor the digit '0'. */
        public boolean parseConfigValue(byte[] value) {
            // For example, {'1'} and {'x'} read as set, while {'0'}, {0}, an empty array and null
            // read as unset.
            return value != null && value.length > 0 && value[0] != 0 && value[0] != '0';
        }

        /** Copies the relic bytes, unsigned, into {@code out} as far as both reach. */
        public void parseCpuHeatRelic(byte[] relic, int[] out) {
            for (int i = 0; i < relic.length && i < out.length; i++) {
                // Masking keeps the bytes unsigned, so byte -1 becomes 255. Slots past the end of
                // relic keep their earlier values, and a null relic throws.
                out[i] = relic[i] & 0xff;
            }
        }
    }
}
