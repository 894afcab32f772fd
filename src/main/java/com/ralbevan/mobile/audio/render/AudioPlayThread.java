/*
 * Runs a dedicated playback loop that pulls PCM chunks from native code and streams them into an
 * AudioTrack built from the play config held by AudioDeviceManager. run() builds and starts the
 * track through newAudioTrack(), then on each pass compares the frames handed to the track
 * (audioDataWritePos) with its playback head. It sleeps while enough audio is queued, and
 * otherwise reads one chunk from native code and writes it. Before that, each pass rebuilds the
 * track when isParamsChanged() sees the config differ from the snapshot taken by
 * fileCurrentPlayParams(), and rebuilds native AEC state when the static needResetAec flag is set.
 * stopPlay() clears the volatile mixPlaying flag so the loop ends and the track is flushed,
 * stopped and released on this thread.
 */
package com.ralbevan.mobile.audio.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.SystemClock;

import com.ralbevan.mobile.audio.AudioParams;

import java.io.FileInputStream;
import java.io.IOException;

import sdk.device.SdkConfig;
import app.audio2.AudioDeviceManager;
import audio.play.AudioPlayConfig;
import app.audio.stats.JitterStatistics;
import audio.lookup.IntegerLookup;
import app.log.Logger;
import sdk.media.core.base.PlayStateTracker;

/**
 * HP render thread.
 */
public class AudioPlayThread extends Thread
{
  private static final String TAG = "AudioPlayThread";
  /**
   * Set from outside to ask the loop to rebuild native AEC state on its next pass; run() clears it
   * at start and after each rebuild.
   */
  public static boolean needResetAec = false;

  public static final int PLAY_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
  public static final int PLAY_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;
  public static final int PLAY_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
  public static final int PLAY_CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO;
  private static final boolean sPlayFromFile = false;

  private AudioDeviceManager mADM = null;
  private AudioPlayConfig mAudioPlayCon = null;

  /**
   * Volatile because stopPlay() writes it from another thread while run() polls it.
   */
  private volatile boolean mixPlaying = false;

  private AudioTrack mixPlayer = null;

  /**
   * Track buffer size in bytes: the jitter buffer plus one extra chunk; also sizes the silence
   * written before play().
   */
  private int playerBufferSize = 0;

  /**
   * Frame position just past the last data handed to the track, in the units of
   * getPlaybackHeadPosition(); the difference between the two is the audio still queued.
   */
  private int audioDataWritePos = 0;

  /**
   * Bytes read from native code and written per pass, taken from mAudioPlayCon.getBufferSize().
   */
  private int play20msBuffSize = 0;
  private byte[] outChunk = null;
  private int outChunkSize = 0;

  /**
   * Consecutive 5 ms sleeps taken while the buffer was full; at 8 a write is forced.
   */
  private int fullSleepCnt = 0;

  private static final int sWavHeader = 44;
  private String sPlayFileName = Environment.getExternalStorageDirectory() + "/audioorg.wav";
  private FileInputStream mPlayFile = null;
  /**
   * Snapshot written by fileCurrentPlayParams() and read by isParamsChanged(); filedSampleRate
   * also converts frames to milliseconds in run().
   */
  private int filedStream = 0, filedChannel = 0, filedSampleRate = 0, filedSampleBit = 0;

  // for audio process
  private int filedChannelCount = 0;
  /**
   * Bytes per sample and channel count of the current track, used to turn bytes written into
   * frames.
   */
  private int filedSampleByteCount = 0;
  /**
   * Makes newAudioTrack() skip the native AEC release and create on its first call.
   */
  private boolean bFirstNewAudioTrack = true;

  public AudioPlayThread(boolean shouldPlayAudioPlayDevice)
  {
    super("Audio Play Thread");
    Logger.verbose(TAG, "AudioPlayThread constructor");

    // Set here rather than in run(), so a stopPlay() that arrives before the thread starts still
    // keeps the loop from running.
    mixPlaying = true;
  }

  /**
   * Called once per write, with playInfo holding the track's sample rate and channel count and
   * data being the chunk then written to the track.
   */
  private native int readNativeDataWithInfo(int[] playInfo, byte[] data, int len);
  private native void savePlayMinBufferSize(int mix_min_buf_size);

  private native void releaseNativeMixAecm();
  private native void createNativeMixAecm();

  /**
   * Builds and starts the AudioTrack from mAudioPlayCon, trying up to five times with a GC and a
   * 200 ms pause between attempts. It returns false when no track could be made or play() throws
   * IllegalStateException. On success it snapshots the params, recreates native AEC state except
   * on the first call, sizes outChunk, primes the track with silence and sets audioDataWritePos to
   * match.
   */
  private boolean newAudioTrack()
  {
    Logger.debug(TAG, "Creating new AudioTrack");
    if (!bFirstNewAudioTrack) {
      // must be released before mixPlayer
      this.releaseNativeMixAecm();
    }
    if (mAudioPlayCon == null) {
      Logger.debug(TAG, "Creating new AudioTrack mAudioPlayCon null");
      return false;
    }

    // audio track create
    int streamType, channelCfg, sampleRate, sampleFormat;
    streamType = mAudioPlayCon.streamType;
    sampleRate = mAudioPlayCon.sampleRate;
    channelCfg = mAudioPlayCon.channelCount;
    sampleFormat = mAudioPlayCon.format;
    int chancount = 1, tmpCnt = 0;
    // Any channel mask other than CHANNEL_OUT_STEREO counts as one channel.
    if (channelCfg == AudioFormat.CHANNEL_OUT_STEREO) {
        chancount = 2;
    }

    // Fixed at 2 whatever sampleFormat is; it feeds the byte-to-frame conversion for
    // audioDataWritePos.
    int sampleByteCnt = 2; // 1: 8bit, 2: 16bit

    tmpCnt = 0;

    do {
      play20msBuffSize = mAudioPlayCon.getBufferSize();

      // determine buffer size = real buffer size + jitter buffer
      AudioParams bufParams = AudioParams.inst();
      int frameBuffSize = mAudioPlayCon.getBufferSize();
      // The jitter buffer is a whole number of chunks, with the multiplier taken from AudioParams
      // index 22.
      int bufferSize = frameBuffSize * bufParams.getParamsFromIndex(22);
      int minBufferSize = AudioTrack.getMinBufferSize(mAudioPlayCon.sampleRate, mAudioPlayCon.channelCount,
          AudioFormat.ENCODING_PCM_16BIT);
      // The log turns the platform minimum into milliseconds: 3840 bytes at 48000 Hz with 2 bytes
      // per frame gives 3840*1000/48000/2 = 40 ms.
      Logger.warn("AudioPlayConfig", "playMinSize=" + minBufferSize + "("
          + minBufferSize * 1000 / mAudioPlayCon.sampleRate / mAudioPlayCon.getBytesPerFrame() + "ms)");
      if (minBufferSize > bufferSize) {
        Logger.verbose("AudioPlayConfig", "[audio]audio track minSize >= 120ms, actualSize=" + minBufferSize);
        // round the minimum size up to a whole number of frame buffers
        bufferSize = (minBufferSize / frameBuffSize + (minBufferSize % frameBuffSize == 0 ? 0 : 1)) * frameBuffSize;
      }
      // One more chunk is added on top, so 1920 becomes 2560 bytes in that example.
      playerBufferSize = bufferSize + mAudioPlayCon.getBufferSize();

      Logger.debug(TAG, "about to new an audiotrack");
      // Cleared on each attempt so that a throwing constructor leaves null and the loop retries.
      mixPlayer = null;

      try {
        mixPlayer = new AudioTrack(streamType, sampleRate, channelCfg, sampleFormat,
            playerBufferSize, AudioTrack.MODE_STREAM);
      } catch (IllegalArgumentException iae) {
        Logger.warn(TAG, "AudioTrack: " + iae.getMessage());
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error(TAG, "new AudioTrack encountered an unexpected exception");
      }
      // A constructed track can still be uninitialized; it is released and counted as a failed
      // attempt.
      if (mixPlayer != null && (mixPlayer.getState() != AudioTrack.STATE_INITIALIZED)) {
        Logger.warn(TAG,
            "Failed to create AudioTrack, " + mAudioPlayCon.describe() + ", bufferSize="
                + playerBufferSize);
        mixPlayer.release();
        mixPlayer = null;
      }

      if (mixPlayer == null) {
        tmpCnt++;
        Logger.warn(TAG, "Still trying, trytime=" + tmpCnt);

        // Requests a collection and waits 200 ms before the next try; an interrupt is only logged
        // and retrying continues.
        System.gc();
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error(TAG, "sleep 200 encountered an unexpected exception");
        }
      }
    } while (mixPlayer == null && tmpCnt < 5);

    // When tracing is on, stores the creation parameters, the attempt count and whether a track
    // exists under fixed IntegerLookup keys.
    if (SdkConfig.getInstance().traceEnabled) {
      IntegerLookup.CODES.put(9, streamType);
      IntegerLookup.CODES.put(10, sampleRate);
      IntegerLookup.CODES.put(11, channelCfg);
      IntegerLookup.CODES.put(12, sampleFormat);
      IntegerLookup.CODES.put(13, playerBufferSize);

      IntegerLookup.CODES.put(15, tmpCnt);

      IntegerLookup.CODES.put(14, mixPlayer != null ? 1 : 0);
    }

    if (mixPlayer == null) {
      Logger.warn(TAG, "Failed to create an AudioTrack, the AudioPlayThread is exiting");
      return false;
    }

    // Describes what the track reports, which is read back from the track rather than taken from
    // the request.
    String str = "mixPlayer created. ";
    str = str + "AudioTrack params: Stream";
    switch (mixPlayer.getStreamType()) {
      case AudioManager.STREAM_VOICE_CALL:
        str = str + " Voice";
        break;
      case AudioManager.STREAM_MUSIC:
        str = str + " Music";
        break;
      default:
        str = str + " Unknown";
    }

    switch (mixPlayer.getChannelConfiguration()) {
      case AudioFormat.CHANNEL_OUT_MONO:
        str = str + ", Mono";
        break;
      case AudioFormat.CHANNEL_OUT_STEREO:
        str = str + ", Stereo";
        break;
      default:
        str = str + ", Unknown Channel";
    }

    switch (mixPlayer.getSampleRate()) {
      case 44100:
        str = str + ", 44.1KHz";
        break;
      case 48000:
        str = str + ", 48KHz";
        break;
      case 16000:
        str = str + ", 16KHz";
        break;
      case 8000:
        str = str + ", 8KHz";
        break;
      default:
        str = str + ", ?? Hz";
    }

    switch (mixPlayer.getAudioFormat()) {
      case AudioFormat.ENCODING_PCM_16BIT:
        str = str + " 16bit.";
        break;
      case AudioFormat.ENCODING_PCM_8BIT:
        str = str + " 8bit.";
        break;
      default:
        str = str + ", ?? bit.";
    }

    Logger.log(TAG, str + ",buffersize=" + playerBufferSize);

    // Snapshot the parameters the track accepted and the stream it was made for. isParamsChanged()
    // compares the config against these values.
    fileCurrentPlayParams(mixPlayer, streamType);
    filedChannelCount = chancount;
    filedSampleByteCount = sampleByteCnt;

    // Pairs with the release at the top, so native AEC state is rebuilt only once the new track
    // exists.
    if (!bFirstNewAudioTrack) {
      this.createNativeMixAecm();
    }
    bFirstNewAudioTrack = false;

    outChunkSize = mAudioPlayCon.getBufferSize();
    // One chunk buffer, reused by every pass of the loop.
    outChunk = new byte[outChunkSize];

    int readTime = 0;
    Logger.debug(TAG, "read time = " + readTime);
    // Writing playerBufferSize zero bytes before play() fills the track with silence, so playback
    // starts with a full buffer.
    byte[] tmpData = new byte[playerBufferSize];
    mixPlayer.write(tmpData, 0, tmpData.length);

    try {
      mixPlayer.play();
      synchronized (PlayStateTracker.getInstance()) {
        PlayStateTracker.getInstance().playCount++;
      }
    } catch (IllegalStateException e1) {
      // A track that refuses to play makes run() exit.
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error(TAG, "AudioTrack.play() encountered an unexpected exception");
    }

    // Counts the primed silence in frames: 2560 bytes at 2 bytes per sample, mono, gives 1280.
    audioDataWritePos = playerBufferSize / sampleByteCnt / chancount;

    AudioParams audioParams = AudioParams.inst();
    if (audioParams != null) {
      audioParams.setPlaySampleRateAndChannelCount(sampleRate, chancount);
    }

    if (audioParams != null) {

      audioParams.writeAudioDeviceCommand(1);
    }

    return true;
  }

  @Override
  public void run()
  {
    // Raises this thread to priority -14, more urgent than the default of 0, for the real-time
    // loop.
    android.os.Process.setThreadPriority(-14);

    mADM = AudioDeviceManager.getInstance();
    // Drops any AEC reset requested before this thread ran.
    needResetAec = false;
    mAudioPlayCon = mADM.playConfig;

    if (mAudioPlayCon == null) {
      Logger.warn(TAG, "audiotrack play run init error with mAudioPlayCon null!");
      return;
    }

    if (!newAudioTrack()) {
      return;
    }

    int lowDelay = 0;
    int runTimeBufferThresholdInMs = 0;
    int runTimeBufferThresholdInByte = 0;
    long nTime = 0;
    int argsSize = 0;

    mAudioPlayCon.setLooping(true);

    AudioParams audParams = AudioParams.inst();

    if (audParams != null) {
      audParams.setAudioTrackPlayingState(1);
    }

    AudioParams audioStatsMgr = AudioParams.inst();
    audioStatsMgr.getAudioStatisticsManager().playJitter.reset();

    lowDelay = audParams.getParamsFromIndex(20);
    play20msBuffSize = mAudioPlayCon.getBufferSize();
    // The buffer length in 20 ms chunks minus one chunk: a 2560-byte track with 640-byte chunks
    // gives 4*20-20 = 60 ms.
    runTimeBufferThresholdInMs = ((playerBufferSize / play20msBuffSize) * 20) - 20;

    // A low-delay setting of 1 to 100 ms lowers the threshold only when the AEC delay check is
    // positive, and a result under 60 ms is replaced by 960 (120 - 80 = 40 becomes 960). Otherwise
    // the low-delay setting is cleared.
    if ((lowDelay > 0) && (lowDelay <= 100)) {
      if (audParams.checkAudioParamsAecDelay() > 0) {
        runTimeBufferThresholdInMs -= lowDelay;
        if (runTimeBufferThresholdInMs < 60) {
          Logger.warn(TAG, "error set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs
              + " with lowDelayMs = " + lowDelay + ", playerBufferSize= " + playerBufferSize);
          runTimeBufferThresholdInMs = 960;
        }
        Logger.log(TAG, "set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs
            + " with lowDelayMs = " + lowDelay);
      } else {
        audParams.clearLowDelaySetting();
        if (audParams.checkAudioParamsAecDelay() <= 0) {
          Logger.warn(TAG, "params[SYS_DELAY] error!");
        }
      }
    }

    // Converts the threshold in ms into frames at the track's rate, e.g. 60 ms at 16000 Hz is 960,
    // to compare with leftDataInFrameCount.
    runTimeBufferThresholdInByte = runTimeBufferThresholdInMs * filedSampleRate / 1000;
    nTime = SystemClock.uptimeMillis();
    Logger.warn(TAG, "AACTEST, entering audioplaythread loop");
    // Each pass either sleeps 5 ms or writes exactly one chunk.
    while (mixPlaying) {
      // param change will create a new audiotrack.
      if (isParamsChanged()) {
        Logger.debug(TAG, "Switching mixplayer");

        stopMixPlayer();
        // If the rebuild fails the thread ends here; a stopPlay() made during the rebuild is
        // honoured by the check that follows.
        if (!newAudioTrack()) {
          return;
        }
        if (!mixPlaying) {
          break;
        }
        Logger.debug("AudioPlayConfig", "Player reset done");
      }

      if (needResetAec) {
        Logger.warn("mark", "reset aec");
        // Release must come before create.
        releaseNativeMixAecm();
        createNativeMixAecm();
        needResetAec = false;
      }

      try {
        int pos = mixPlayer.getPlaybackHeadPosition();
        int leftDataInFrameCount = audioDataWritePos - pos;
        boolean underflow = false;
        if (leftDataInFrameCount < (play20msBuffSize / 2)) {
          Logger.warn(TAG,
              "[audio-player] before write," + "pos=" + pos + ",sysclock=" + SystemClock
                  .uptimeMillis() + ",leftbytes=" + leftDataInFrameCount);
        }

        // The head has caught up with everything written, so the write position moves to the head
        // and the pass is reported as an underflow to playJitter.
        if (leftDataInFrameCount <= 0) {
          audioDataWritePos = pos;
          leftDataInFrameCount = 0;
          underflow = true;
        }

        int elapsedTimeInMs = (int) (SystemClock.uptimeMillis() - nTime);
        // Skips the write while at least the threshold is queued, but only for up to 8 consecutive
        // 5 ms sleeps and only until 40 ms have passed since the last write, so roughly no more
        // than 40 ms pass between writes.
        if (leftDataInFrameCount >= runTimeBufferThresholdInByte
            && (fullSleepCnt < 8 && elapsedTimeInMs < 40)) {
          Thread.sleep(5);
          fullSleepCnt++;
          continue;
        }

        fullSleepCnt = 0;
        // Reset to a full chunk because the previous write's return value overwrote it.
        argsSize = play20msBuffSize;
        nTime = SystemClock.uptimeMillis();

        int[] heads = new int[2];
        heads[0] = mixPlayer.getSampleRate();
        heads[1] = mixPlayer.getChannelCount();

        readNativeDataWithInfo(heads, outChunk, argsSize);

        if (mPlayFile != null) {
          int file_read = 0;
          try {
            file_read = mPlayFile.read(outChunk, 0, argsSize);
          } catch (IOException e) {
          } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "mPlayFile.read encountered an unexpected exception!");
          }
          if (file_read != argsSize) {
            try {
              mPlayFile.close();
              mPlayFile = null;
              mPlayFile = new FileInputStream(sPlayFileName);
              mPlayFile.skip(sWavHeader);
            } catch (IOException e) {
            } catch (Exception e) {
              e.printStackTrace();
              Logger.error(TAG, "mPlayFile.read encountered an unexpected exception!");
            }
          }
        }

        pos = mixPlayer.getPlaybackHeadPosition();
        // Audio still queued, converted to milliseconds just before the write.
        int buffLenInMs = (audioDataWritePos - pos) * 1000 / filedSampleRate;
        if (buffLenInMs <= 20) {
          AudioParams params = AudioParams.inst();
          JitterStatistics stats = params.getAudioStatisticsManager();
          JitterStatistics.TrackStat trackStat = stats.trackStat;
          // Exactly 0 ms increments trackStat.total; any other value up to 20 increments
          // trackStat.count.
          if (buffLenInMs == 0) {
            trackStat.total++;
          } else if (buffLenInMs <= 20) {
            trackStat.count++;
          }
        }
        // write() returns the bytes accepted or a negative error code.
        argsSize = mixPlayer.write(outChunk, 0, argsSize);

        AudioParams params = AudioParams.inst();
        JitterStatistics stats = params.getAudioStatisticsManager();
        long nowTs = SystemClock.elapsedRealtime();
        // Every write adds one sample to playJitter, flagged when this pass began in underflow.
        stats.playJitter.addSample(nowTs, underflow);

        // A short or failed write leaves audioDataWritePos unchanged; a full one advances it by
        // its frame count, e.g. 640 bytes of 16-bit mono adds 320.
        if (argsSize != play20msBuffSize) {
          Logger.warn(TAG,
              "[audio-player] written error! written=" + argsSize + ", len=" + play20msBuffSize);
        } else {
          audioDataWritePos += argsSize / filedSampleByteCount / filedChannelCount;
        }
      } catch (Exception e) {
        // An exception in one pass is logged and the loop carries on.
        Logger.log(TAG, "audio play encounter exception", e);
      }
    }

    mAudioPlayCon.setLooping(false);
    audParams.setAudioTrackPlayingState(0);

    try {
      // IllegalStateException is ignored, and markStopped() runs whatever happens.
      mixPlayer.flush();
      mixPlayer.stop();
      mixPlayer.release();
    } catch (IllegalStateException e) {
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error(TAG, "AudioPlay.flush/stop/release() encountered an unexpected exception");
    } finally {
      PlayStateTracker.getInstance().markStopped();
    }
    mixPlayer = null;
    Logger.verbose(TAG, "stop mix player thread.");
  }

  public void stopPlay()
  {
    Logger.debug(TAG, "stopPlay is called");
    // Only clears the flag; run() finishes its current pass and releases the track on its own
    // thread.
    mixPlaying = false;
    return;
  }

  /**
   * stop and release audiotrack.
   */
  private void stopMixPlayer()
  {
    // Called only before a rebuild in run(); markStopped() runs even when stop() throws, and
    // release() follows.
    if (mixPlayer != null) {
      mixPlayer.flush();
      try {
        mixPlayer.stop();
      } catch (IllegalStateException e) {
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error(TAG, "AudioTrack.stop() encountered an unexpected exception");
      } finally {
        PlayStateTracker.getInstance().markStopped();
      }
      mixPlayer.release();
      mixPlayer = null;
    }
  }

  /**
   * record play's stream,channel and sample rate.
   *
   * @param mMediaPlayer MIX player
   * @param streamType the stream the player was created for; a track built from it answers
   *     getStreamType() with -1
   */
  private void fileCurrentPlayParams(AudioTrack mMediaPlayer, int streamType)
  {
    filedStream = streamType;
    // Values are read back from the track; if they differ from the config, isParamsChanged()
    // reports a change on the next pass.
    filedSampleRate = mMediaPlayer.getSampleRate();
    filedChannel = mMediaPlayer.getChannelConfiguration();
    filedSampleBit = mMediaPlayer.getAudioFormat();
    Logger.debug(TAG,
        "cur play format " + filedSampleRate + " " + filedChannel + " " + filedStream);
  }

  private boolean isParamsChanged()
  {
    // The config's channelCount field holds the channel mask passed to AudioTrack, so it is
    // compared with getChannelConfiguration(); a null config counts as unchanged.
    if (mAudioPlayCon == null) {
      return false;
    }

    if (mAudioPlayCon.channelCount == filedChannel
        && mAudioPlayCon.streamType == filedStream && mAudioPlayCon.sampleRate == filedSampleRate
        && mAudioPlayCon.format == filedSampleBit) {
      return false;
    } else {
      return true;
    }
  }
}
