/*
 * Holds one routing decision as plain public fields whose defaults are Android audio constants:
 * the music stream for playback and volume, stereo output at 44100 Hz, mono input at 44100 Hz from
 * the default source, normal mode and no device type. copy overwrites every field from another
 * state, so a snapshot can be taken or restored without sharing the object.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

/**
 * One routing decision of the device monitor: play device type, streams, formats, record device
 * and the audio mode. The play and record configs take their settings from it.
 */
public class AudioConfigState {
    /** -1 none, 0 speaker, 1 earpiece, 2 wired headset, 3 wired earpiece, 4 SCO, 5 A2DP. */
    public int type = -1;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int volumeStream = AudioManager.STREAM_MUSIC;
    public int playChannelCount = AudioFormat.CHANNEL_OUT_STEREO;
    public int playSampleRate = 44100;
    public int bufferFrames = 3;
    public int recordDevice = -1;
    public int sourceType = MediaRecorder.AudioSource.DEFAULT;
    public int recordSampleRate = 44100;
    public int recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    public int audioMode = AudioManager.MODE_NORMAL;

    /**
     * Copies field by field. A field added to the class must also be added here, or copies keep
     * its old value.
     */
    public void copy(AudioConfigState other) {
        type = other.type;
        streamType = other.streamType;
        volumeStream = other.volumeStream;
        playChannelCount = other.playChannelCount;
        playSampleRate = other.playSampleRate;
        bufferFrames = other.bufferFrames;
        recordDevice = other.recordDevice;
        sourceType = other.sourceType;
        recordSampleRate = other.recordSampleRate;
        recordChannelConfig = other.recordChannelConfig;
        audioMode = other.audioMode;
    }
}
