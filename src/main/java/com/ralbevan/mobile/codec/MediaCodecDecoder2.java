/*
 * Wraps an Android MediaCodec hardware video decoder for AVC or HEVC streams, which takes one
 * frame at a time through a CodecProxy that writes compressed bytes into input buffers and
 * converts decoded output to YUV420p. A caller opens the decoder, may claim the single
 * process-wide hardware slot with request and release, then calls putFrame to queue input and
 * getFrame to poll output, with flush or close to restart or end a stream. putFrame keeps a record
 * of each queued frame in frameInfoList and passes its sequence number to the codec as the
 * presentation time. getFrame uses that echoed timestamp to find the record again and fill
 * decodeSeq, decodePts and the size the caller gave. When a size change or the reference, SPS or
 * PPS change bits call for it, putFrame first sends end-of-stream, waits briefly for getFrame to
 * see it, flushes, and may recreate the codec; decodeLock guards all of this, while configLock
 * guards only the config array.
 */
package com.ralbevan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import media.sdk.core.codec.CodecProxy;
import media.sdk.core.codec.HardwareCodecConfig;
import media.sdk.core.hw.HardwareDecoderState;
import app.log.Logger;

/**
 * MediaCodec first appeared at API level 16, so this class needs at least that level.
 */
@TargetApi(16)
public class MediaCodecDecoder2 {
   /**
    * Returned by putFrame when no input buffer is free or end-of-stream could not be queued; the
    * caller can retry the same frame later.
    */
   public static final int S_DECODE_ERR_SHOULD_TRY_LATER = -20;
   /**
    * Returned by putFrame and getFrame when there is no decoder instance or the codec threw; open
    * must run again before decoding resumes.
    */
   public static final int S_DECODE_ERR_FATAL = -21;
   /**
    * Shared by all instances; guards HardwareDecoderState.occupied and each instance's
    * mIsPreempted in request and release.
    */
   public static Object decodeGlobalLock = new Object();
   /**
    * These three values are also the levels kept in curFrameLastPreOPt: nothing, end-of-stream
    * then flush, and end-of-stream then flush then codec recreation.
    */
   public static final int PRE_PUTFRAME_OPT_NONE = 0;
   public static final int PRE_PUTFRAME_OPT_SEND_EOS = 1;
   public static final int PRE_PUTFRAME_OPT_RESET = 2;
   public MediaCodec decoder = null;
   /**
    * Fetched after every start; indices from dequeueInputBuffer and dequeueOutputBuffer point into
    * these arrays, so both are refreshed after a reset and the output array after a
    * buffers-changed event.
    */
   public ByteBuffer[] decodeInputBuffers = null;
   public ByteBuffer[] decodeOutputBuffers = null;
   public MediaFormat outputFormat = null;
   /**
    * One record per queued frame that no decoded output has consumed yet; created in open and
    * cleared by flush and by the end-of-stream flush.
    */
   public ArrayList<FrameInfo2> frameInfoList;
   /**
    * Reused for every dequeueOutputBuffer call; getFrame reads its size, flags and
    * presentationTimeUs.
    */
   public MediaCodec.BufferInfo decodeInfo;
   /**
    * Guards the codec, its buffer arrays, frameInfoList and the end-of-stream handshake, and is
    * also the wait and notify monitor between putFrame and getFrame.
    */
   public Object decodeLock;
   public Object configLock;
   /**
    * 1 when no end-of-stream is outstanding; PutEOS sets it to 0 and getFrame sets it back to 1
    * when the end-of-stream flag comes out.
    */
   public int gotAllLastFrames;
   /**
    * Visible size from the output format's inclusive crop rectangle, possibly narrowed by
    * fixDecodeFrameSize; -1 until the first format change.
    */
   public int decodedWidth;
   public int decodedHeight;
   /**
    * Sequence number and pts of the frame getFrame last returned, found through frameInfoList, or
    * the anchor after an end-of-stream flush; both are 0 when no record matched.
    */
   public long decodeSeq;
   public long decodePts;
   /**
    * Width and height that the caller passed to putFrame for the frame just output;
    * fixDecodeFrameSize uses them to trim the codec's crop.
    */
   public int frameWidthCaclByCaller;
   public int frameHeightCaclByCaller;
   /**
    * Last positive size given to putFrame; -1 means none yet, so the first size seen never
    * triggers end-of-stream.
    */
   public int lastWidth;
   public int lastHeight;
   /**
    * Sequence number of the frame whose change sent the last end-of-stream; getFrame reports it
    * once while jumpNext is set.
    */
   public int anchorSeq;
   public boolean jumpNext;
   /**
    * When set, each output is matched to the pending record with the smallest pts instead of the
    * echoed sequence number.
    */
   public boolean isReorderHack;
   /**
    * These seven flags are read from bits of the proxy's hardware decoder config in open and
    * choose whether a size, reference count, SPS or PPS change sends end-of-stream or recreates
    * the codec.
    */
   public boolean needResetIfSizeChange;
   public boolean needSendEofIfRefNumChange;
   public boolean needResetIfRefNumChange;
   public boolean needSendEofIfSpsChange;
   public boolean needResetIfSpsChange;
   public boolean needSendEofIfPpsChange;
   public boolean needResetIfPpsChange;
   /**
    * Highest level already applied since the last successful enqueue: 0 after each queued frame, 2
    * after open or a reset.
    */
   public int curFrameLastPreOPt;
   /**
    * True while this instance holds the process-wide hardware slot taken in request.
    */
   private boolean mIsPreempted;
   public CodecProxy mProxy;
   /**
    * Candidate codec entries; open takes the codecName of the last entry whose mimeType matches
    * the stream type.
    */
   public HardwareCodecConfig.CodecEntry[] mConfig;
   public String mDecoderName;
   public String mType;
   public String mDecoderTypeName;
   /**
    * Output format integers cached on each format change, so every decoded frame reads plain
    * fields; fixDecodeFrameSize may overwrite the crop right and bottom.
    */
   private BufferFormatValues mBufferedFormatValues;

   public MediaCodecDecoder2(CodecProxy proxy, HardwareCodecConfig.CodecEntry[] config, String decoderTypeName) {
      this.decodeInfo = new MediaCodec.BufferInfo();
      this.decodeLock = new Object();
      this.configLock = new Object();
      this.gotAllLastFrames = 1;
      this.decodedWidth = -1;
      this.decodedHeight = -1;
      this.decodeSeq = 0L;
      this.decodePts = 0L;
      this.frameWidthCaclByCaller = 0;
      this.frameHeightCaclByCaller = 0;
      this.lastWidth = -1;
      this.lastHeight = -1;
      this.anchorSeq = -1;
      this.jumpNext = false;
      this.isReorderHack = false;
      this.needResetIfSizeChange = false;
      this.needSendEofIfRefNumChange = false;
      this.needResetIfRefNumChange = false;
      this.needSendEofIfSpsChange = false;
      this.needResetIfSpsChange = false;
      this.needSendEofIfPpsChange = false;
      this.needResetIfPpsChange = false;
      // Starting at the reset level means a size change seen before any frame is queued sends no
      // end-of-stream.
      this.curFrameLastPreOPt = 2;
      this.mIsPreempted = false;
      this.mProxy = null;
      this.mConfig = null;
      this.mDecoderName = null;
      this.mType = null;
      this.mDecoderTypeName = null;
      this.mBufferedFormatValues = new BufferFormatValues();
      this.mProxy = proxy;
      this.mConfig = config;
      this.mDecoderTypeName = decoderTypeName;
   }

   /**
    * Takes effect on the next open; a codec that is already running keeps its name.
    */
   public void setConfig(HardwareCodecConfig.CodecEntry[] config) {
      synchronized(this.configLock) {
         this.mConfig = config;
      }
   }

   /**
    * Returns 0 on success and -1 when the config is empty, codecType is neither 2 (AVC) nor 5
    * (HEVC), no entry matches, or the codec fails to start.
    */
   public int open(int codecType) {
      HardwareCodecConfig.CodecEntry[] config;
      // The array reference is read under configLock and then used under decodeLock, so setConfig
      // does not wait for decoding to finish.
      synchronized(this.configLock) {
         config = this.mConfig;
      }

      int ret;
      synchronized(this.decodeLock) {
         // Stream state is reset before the config is checked, so even a failed open clears any
         // pending end-of-stream and the size history.
         this.jumpNext = false;
         this.gotAllLastFrames = 1;
         this.lastWidth = -1;
         this.lastHeight = -1;
         if (config == null || config.length == 0) {
            Logger.error("yy-videodecoder", this.mDecoderTypeName + " mConfig is null!");
            return -1;
         }

         this.isReorderHack = (this.mProxy.getHWDecoderCfg() & 128) != 0;
         this.needResetIfSizeChange = (this.mProxy.getHWDecoderCfg() & 256) != 0;
         this.needSendEofIfRefNumChange = (this.mProxy.getHWDecoderCfg() & 4096) != 0;
         this.needResetIfRefNumChange = (this.mProxy.getHWDecoderCfg() & 8192) != 0;
         this.needSendEofIfSpsChange = (this.mProxy.getHWDecoderCfg() & 16384) != 0;
         this.needResetIfSpsChange = (this.mProxy.getHWDecoderCfg() & 32768) != 0;
         this.needSendEofIfPpsChange = (this.mProxy.getHWDecoderCfg() & 268435456) != 0;
         this.needResetIfPpsChange = (this.mProxy.getHWDecoderCfg() & 536870912) != 0;
         this.curFrameLastPreOPt = 2;
         if (codecType == 2) {
            this.mType = "video/avc";
         } else {
            if (codecType != 5) {
               return -1;
            }

            this.mType = "video/hevc";
         }

         // The loop has no break, so with several entries for the same MIME type the last one
         // wins; if none match, mDecoderName keeps its old value, which is null after construction
         // or close.
         for(int i = 0; i < config.length; ++i) {
            if (config[i].mimeType.equals(this.mType)) {
               this.mDecoderName = config[i].codecName;
            }
         }

         Logger.info("yy-videodecoder", "hardware decoder name " + this.mDecoderName);
         if (null != this.mDecoderName) {
            try {
               this.decoder = MediaCodec.createByCodecName(this.mDecoderName);
               // The codec is configured at a fixed 1280x720 with no output surface; the real size
               // comes later from the format change handled in getFrame.
               MediaFormat format = MediaFormat.createVideoFormat(this.mType, 1280, 720);
               format.setInteger("frame-rate", 24);
               this.decoder.configure(format, null, null, 0);
               this.decoder.start();
            } catch (Exception e) {
               Logger.debugThrowable("yy-videodecoder", "failed to start hardware decoder: " + this.mDecoderName + " message: " + e.getMessage(), e);
               // decoder can be non-null here if createByCodecName succeeded but configure or
               // start threw; releasing it leaves null as the marker of a failed open.
               if (this.decoder != null) {
                  this.decoder.release();
                  this.decoder = null;
               }

               return -1;
            }

            this.decodeInputBuffers = this.decoder.getInputBuffers();
            this.decodeOutputBuffers = this.decoder.getOutputBuffers();
            // frameInfoList exists only after a successful open; flush and putFrame touch it only
            // while decoder is non-null.
            this.frameInfoList = new ArrayList<>(13);
            Logger.info("yy-videodecoder", this.mDecoderTypeName + " open hardware decoder succeed! this:" + this);
            ret = 0;
            return ret;
         }

         // Reached when no config entry matched the stream's MIME type.
         ret = -1;
      }

      return ret;
   }

   public boolean isDecoderValid() {
      synchronized(this.decodeLock) {
         boolean valid;
         if (this.decoder != null) {
            valid = true;
         } else {
            valid = false;
         }

         return valid;
      }
   }

   /**
    * Flushes before stopping and releasing; afterwards putFrame returns -21 and getFrame -1 until
    * open runs again.
    */
   public void close() {
      synchronized(this.decodeLock) {
         if (this.decoder != null) {
            this.safeFlush();
            this.safeStopAndRelease();
         }

      }

      Logger.info("yy-videodecoder", "close hardware decoder name " + this.mDecoderName + " by " + this.mDecoderTypeName + " " + this);
      this.mDecoderName = null;
      this.mType = null;
   }

   // Only one hardware decoder may be held at a time across all instances.
   public int request() {
      // Succeeds only when no instance holds the slot; an instance that already holds it also
      // fails and must call release first. Returns 0 or -1.
      synchronized(decodeGlobalLock) {
         if (!HardwareDecoderState.occupied || this.mIsPreempted) {
            if (this.mIsPreempted) {
               Logger.error("yy-videodecoder", this.mDecoderTypeName + " last time no release!! request failed!");
               return -1;
            } else {
               HardwareDecoderState.occupied = true;
               this.mIsPreempted = true;
               Logger.info("yy-videodecoder", this.mDecoderTypeName + " request hardware decoder succeed! this:" + this);
               return 0;
            }
         } else {
            Logger.error("yy-videodecoder", this.mDecoderTypeName + " request hardware decoder failed! this:" + this);
            return -1;
         }
      }
   }

   /**
    * The global flag is cleared only if this instance set it, so a release after a failed request
    * leaves another holder's slot in place.
    */
   public void release() {
      synchronized(decodeGlobalLock) {
         if (this.mIsPreempted) {
            HardwareDecoderState.occupied = false;
            this.mIsPreempted = false;
            Logger.info("yy-videodecoder", this.mDecoderTypeName + " release hardware decoder preemption this:" + this);
         } else {
            Logger.error("yy-videodecoder", this.mDecoderTypeName + " release hardware decoder error!!! it requests failed before. this:" + this);
         }

      }
   }

   /**
    * Drops queued input, pending output and their records, while the codec stays configured.
    */
   public void flush() {
      synchronized(this.decodeLock) {
         if (this.decoder != null) {
            this.safeFlush();
            this.frameInfoList.clear();
         }

      }

      Logger.info("yy-videodecoder", "flush hardware decoder name " + this.mDecoderName + " by " + this.mDecoderTypeName);
   }

   public void stopDecodeThread() {
   }

   /**
    * Queues one compressed frame after any end-of-stream, flush or reset its size or changeFlags
    * require. A positive width and height are compared with the last size; changeFlags bit 0 marks
    * a reference count change, bit 1 an SPS change and bit 2 a PPS change. Returns the input
    * buffer index on success, -20 to retry later, or -21 when no codec is usable.
    */
   public int putFrame(int frameType, long pts, int seq, int width, int height, int changeFlags) {
      int preOpt = 0;
      // Saved so a failed end-of-stream can roll back the size, letting the retry detect the same
      // change again.
      int prevWidth = this.lastWidth;
      int prevHeight = this.lastHeight;
      if (width > 0 && height > 0) {
         if (Logger.isDebugEnabled()) {
            Logger.debug("yy-videodecoder", "new size " + width + "x" + height + " seq " + seq);
         }

         if (width != this.lastWidth || height != this.lastHeight) {
            // Only a change away from a known size counts; the first positive size is just
            // recorded.
            if (this.lastWidth > 0 && this.lastHeight > 0) {
               preOpt = 1;
               if (this.needResetIfSizeChange) {
                  preOpt = 2;
               }
            }

            this.lastWidth = width;
            this.lastHeight = height;
         }
      }

      boolean refNumChanged = (changeFlags & 1) != 0;
      boolean spsChanged = (changeFlags >> 1 & 1) != 0;
      boolean ppsChanged = (changeFlags >> 2 & 1) != 0;
      // Each max keeps the higher level: a size change with reset enabled (2) plus an SPS change
      // set to end-of-stream (1) stays at 2.
      if (this.needSendEofIfRefNumChange && refNumChanged || this.needSendEofIfSpsChange && spsChanged || this.needSendEofIfPpsChange && ppsChanged) {
         preOpt = preOpt > 1 ? preOpt : 1;
      }

      if (this.needResetIfRefNumChange && refNumChanged || this.needResetIfSpsChange && spsChanged || this.needResetIfPpsChange && ppsChanged) {
         preOpt = preOpt > 2 ? preOpt : 2;
      }

      int lastPreOpt;
      int ret;
      // Skipped when the needed level was already done since the last queued frame, such as a
      // retry that needs level 1 after end-of-stream and flush already ran.
      if (preOpt >= 1 && (lastPreOpt = this.curFrameLastPreOPt) < preOpt) {
         if (lastPreOpt == 0) {
            Logger.debug("yy-videodecoder", "Putting EOS");
            ret = this.PutEOS(seq);
            // Returns -20 so the caller retries this frame, or -21 if the codec is gone.
            if (ret < 0) {
               this.lastWidth = prevWidth;
               this.lastHeight = prevHeight;
               ret = -20;
               synchronized(this.decodeLock) {
                  if (this.decoder == null) {
                     ret = -21;
                  }

                  return ret;
               }
            }

            Logger.debug("yy-videodecoder", "Putting EOS done");
            // Waits at most one 100 ms period for getFrame on another thread to see the
            // end-of-stream output; the flush below runs whether or not it came.
            this.WaitForLastFrames();
            Logger.debug("yy-videodecoder", "Waiting EOS done");
            // Stored before the flush so that, if no input buffer is free below, a retry of this
            // frame does not send a second end-of-stream.
            this.curFrameLastPreOPt = 1;
            synchronized(this.decodeLock) {
               if (this.decoder != null) {
                  this.safeFlush();
                  // The flush drops any output not yet delivered, so the handshake is marked done
                  // and the old records cleared; jumpNext makes the next getFrame report anchorSeq
                  // once.
                  this.gotAllLastFrames = 1;
                  this.frameInfoList.clear();
                  this.jumpNext = true;
                  Logger.debug("yy-videodecoder", "flush done");
                  if (preOpt == 2) {
                     long startTime = SystemClock.uptimeMillis();
                     // If the reset fails, decoder is null and the enqueue below returns -21.
                     ret = this.resetDecoder();
                     this.curFrameLastPreOPt = 2;
                     Logger.debug("yy-videodecoder", "reset decoder return code:" + ret + ", timecost:" + (SystemClock.uptimeMillis() - startTime));
                  }
               }
            }
         } else if (lastPreOpt == 1) {
            // End-of-stream and flush already ran for this frame on an earlier call, so only the
            // codec recreation is left, and only at level 2.
            ret = preOpt;
            synchronized(this.decodeLock) {
               if (ret == 2) {
                  long startTime = SystemClock.uptimeMillis();
                  ret = this.resetDecoder();
                  this.curFrameLastPreOPt = 2;
                  Logger.debug("yy-videodecoder", "reset decoder return code:" + ret + ", timecost:" + (SystemClock.uptimeMillis() - startTime));
               }
            }
         } else {
            Logger.debug("yy-videodecoder", "should not go here");
         }
      }

      synchronized(this.decodeLock) {
         if (this.decoder != null) {
            try {
               // A timeout of 0 polls without blocking; a negative index means no free input
               // buffer and gives -20.
               ret = this.decoder.dequeueInputBuffer(0L);
               if (ret >= 0) {
                  this.decodeInputBuffers[ret].clear();
                  // The proxy writes the frame's bytes into the cleared buffer and returns their
                  // count, which becomes both the limit and the queued size.
                  int size = this.mProxy.codec_hardware_decoder_put_frame(this.decodeInputBuffers[ret]);
                  this.decodeInputBuffers[ret].limit(size);
                  long now = SystemClock.uptimeMillis();
                  // The sequence number is passed as the presentation time so output frames can be matched back.
                  long presentationTimeUs = (long)seq * 1000L;
                  // frameType 1 marks a key frame, which lets updateOutputFrameInfo drop all older
                  // records when it comes out.
                  boolean isKeyFrame = frameType == 1;
                  // Non-positive sizes skipped change detection above but are stored by magnitude,
                  // so -720 is recorded as 720.
                  if (width <= 0) {
                     width = -width;
                  }

                  if (height <= 0) {
                     height = -height;
                  }

                  // The record is added before queueInputBuffer so the output can find it; its seq
                  // comes back as presentationTimeUs / 1000.
                  FrameInfo2 frameInfo = new FrameInfo2((long)seq, pts, isKeyFrame, width, height);
                  this.frameInfoList.add(frameInfo);
                  if (Logger.isDebugEnabled()) {
                     Logger.debug("yy-videodecoder", "putFrame to decoder ts:" + now + " seq:" + seq + " ts:" + pts + " is key?" + (frameType == 1) + ", decodeInputBufferIndex=" + ret);
                  }

                  this.decoder.queueInputBuffer(ret, 0, size, presentationTimeUs, 0);
                  // A frame reached the codec, so the next change starts again from end-of-stream.
                  this.curFrameLastPreOPt = 0;
                  return ret;
               }

               if (Logger.isDebugEnabled()) {
                  Logger.debug("yy-videodecoder", "get media decoder input buffer failed! decodeInputBufferIndex:" + ret);
               }

               ret = -20;
            } catch (Throwable e) {
               ret = -21;
               e.printStackTrace();
               return ret;
            }
         } else {
            Logger.error("yy-videodecoder", "no media decoder instance!");
            ret = -21;
         }

         return ret;
      }
   }

   /**
    * Polls one output without blocking. Returns -1 when nothing is ready or there is no codec, 0
    * after a buffers or format change or for an empty buffer, 1 once after an end-of-stream flush,
    * otherwise the proxy's conversion result, and -21 after an IllegalStateException, which also
    * releases the codec.
    */
   public int getFrame() {
      synchronized(this.decodeLock) {
         // Set by putFrame after its end-of-stream flush; reports the triggering frame's sequence
         // number without touching the codec.
         if (this.jumpNext) {
            this.jumpNext = false;
            this.decodeSeq = (long)this.anchorSeq;
            return 1;
         } else {
            if (this.decoder != null) {
               try {
                  int index = this.decoder.dequeueOutputBuffer(this.decodeInfo, 0L);
                  // -1, -3 and -2 are MediaCodec's INFO_TRY_AGAIN_LATER,
                  // INFO_OUTPUT_BUFFERS_CHANGED and INFO_OUTPUT_FORMAT_CHANGED.
                  if (index == -1) {
                     return -1;
                  }

                  if (index == -3) {
                     Logger.info("yy-videodecoder", "decoder output buffers changed");
                     this.decodeOutputBuffers = this.decoder.getOutputBuffers();
                     return 0;
                  }

                  if (index == -2) {
                     this.outputFormat = this.decoder.getOutputFormat();
                     Logger.info("yy-videodecoder", "decoder output format changed: " + this.outputFormat);
                     // Crop edges are inclusive, so crop-left 0 and crop-right 1279 give a width
                     // of 1280.
                     this.decodedWidth = this.outputFormat.getInteger("crop-right") - this.outputFormat.getInteger("crop-left") + 1;
                     this.decodedHeight = this.outputFormat.getInteger("crop-bottom") - this.outputFormat.getInteger("crop-top") + 1;
                     this.mBufferedFormatValues.cropLeft = this.outputFormat.getInteger("crop-left");
                     this.mBufferedFormatValues.cropRight = this.outputFormat.getInteger("crop-right");
                     this.mBufferedFormatValues.cropTop = this.outputFormat.getInteger("crop-top");
                     this.mBufferedFormatValues.cropBottom = this.outputFormat.getInteger("crop-bottom");
                     this.mBufferedFormatValues.stride = this.outputFormat.getInteger("stride");
                     this.mBufferedFormatValues.sliceHeight = this.outputFormat.getInteger("slice-height");
                     this.mBufferedFormatValues.colorFormat = this.outputFormat.getInteger("color-format");
                     this.mBufferedFormatValues.width = this.outputFormat.getInteger("width");
                     this.mBufferedFormatValues.height = this.outputFormat.getInteger("height");
                     return 0;
                  }

                  // putFrame used seq * 1000 as the presentation time, so dividing by 1000
                  // recovers the sequence: 42000 gives 42.
                  this.updateOutputFrameInfo(this.decodeInfo.presentationTimeUs / 1000L);
                  // clear sets position to 0 and limit to capacity, so the position passed to the
                  // proxy below is 0.
                  this.decodeOutputBuffers[index].clear();
                  // Runs for every frame because the caller size changes with each matched record;
                  // it may narrow the cached crop right and bottom.
                  this.fixDecodeFrameSize();
                  int cropLeft = this.mBufferedFormatValues.cropLeft;
                  int cropRight = this.mBufferedFormatValues.cropRight;
                  int cropTop = this.mBufferedFormatValues.cropTop;
                  int cropBottom = this.mBufferedFormatValues.cropBottom;
                  int stride = this.mBufferedFormatValues.stride;
                  int sliceHeight = this.mBufferedFormatValues.sliceHeight;
                  int colorFormat = this.mBufferedFormatValues.colorFormat;
                  int outStride = stride;
                  int outSliceHeight = sliceHeight;
                  // Device-specific corrections of the reported stride and slice height.
                  if (Build.MODEL.startsWith("MI 3")) {
                     // For one device family the stride is recomputed as the crop width rounded up
                     // to a multiple of 16 and the slice height as the crop height rounded up to
                     // 32: width 1080 gives (1079 & -16) + 16 = 1088, and height 1920 gives (1919
                     // & -32) + 32 = 1920.
                     outStride = (cropRight - cropLeft + 1 - 1 & -16) + 16;
                     outSliceHeight = (cropBottom - cropTop + 1 - 1 & -32) + 32;
                     // A recomputed value replaces the reported one only when the reported stride
                     // is exactly 720, or the slice height exactly 1280, and differs from it.
                     if (stride == outStride || stride != 720) {
                        outStride = stride;
                     }

                     if (outSliceHeight == sliceHeight || sliceHeight != 1280) {
                        outSliceHeight = sliceHeight;
                     }
                  } else if (Build.MODEL.startsWith("MI NOTE Pro")) {
                     // For another model the format's own width and height serve as stride and
                     // slice height.
                     outStride = this.mBufferedFormatValues.width;
                     outSliceHeight = this.mBufferedFormatValues.height;
                  }

                  int result;
                  // An empty buffer, such as a bare end-of-stream, has nothing to convert and
                  // yields 0.
                  if (this.decodeInfo.size == 0) {
                     Logger.debug("yy-videodecoder", "Empty output");
                     result = 0;
                  } else {
                     result = this.mProxy.codec_convert2Yuv420p(colorFormat, this.decodeOutputBuffers[index], this.decodeOutputBuffers[index].position(), cropLeft, cropRight, cropTop, cropBottom, outStride, outSliceHeight);
                  }

                  // Released without rendering once the proxy has read it; the buffer at this
                  // index must not be read after this call.
                  this.decoder.releaseOutputBuffer(index, false);
                  // Flag 4 is MediaCodec.BUFFER_FLAG_END_OF_STREAM; notifyAll wakes
                  // WaitForLastFrames in putFrame, whose wait gave up decodeLock.
                  if ((this.decodeInfo.flags & 4) == 4) {
                     this.gotAllLastFrames = 1;
                     this.decodeLock.notifyAll();
                     if (this.decodeInfo.size == 0) {
                        Logger.debug("yy-videodecoder", "Got pure EOS");
                     } else {
                        Logger.debug("yy-videodecoder", "Got loaded EOS");
                     }
                  }

                  return result;
               } catch (IllegalStateException e) {
                  e.printStackTrace();
                  // The codec is stopped and released, leaving decoder null until open is called
                  // again.
                  this.safeStopAndRelease();
                  Logger.info("yy-videodecoder", "got IllegalStateException when getFrame ");
                  return -21;
               }
            }

            return -1;
         }
      }
   }

   /**
    * Needs a non-null decoder. A failing stop is logged and release still runs, after which
    * decoder is set to null.
    */
   private void safeStopAndRelease() {
      synchronized(this.decodeLock) {
         try {
            this.decoder.stop();
         } catch (IllegalStateException e) {
            Logger.error("yy-videodecoder", "stop crash");
            e.printStackTrace();
         }

         this.decoder.release();
         this.decoder = null;
      }

      Logger.info("yy-videodecoder", "safeStopAndRelease");
   }

   /**
    * Needs a non-null decoder; an IllegalStateException is logged and swallowed so the caller
    * carries on.
    */
   private void safeFlush() {
      synchronized(this.decodeLock) {
         try {
            this.decoder.flush();
         } catch (IllegalStateException e) {
            Logger.error("yy-videodecoder", "flush crash");
            e.printStackTrace();
         }

      }
   }

   /**
    * Queues an empty input buffer with the end-of-stream flag and timestamp 0, marks the handshake
    * outstanding and records anchorSeq. Returns the buffer index, or -1 with state unchanged when
    * there is no codec or no free input buffer.
    */
   private int PutEOS(int anchorSeq) {
      synchronized(this.decodeLock) {
         int ret = -1;
         if (this.decoder != null) {
            int index = this.decoder.dequeueInputBuffer(0L);
            if (index >= 0) {
               this.decodeInputBuffers[index].clear();
               this.decoder.queueInputBuffer(index, 0, 0, 0L, 4);
               this.gotAllLastFrames = 0;
               this.anchorSeq = anchorSeq;
               ret = index;
            } else {
               Logger.debug("yy-videodecoder", "get media decoder input buffer failed!");
            }
         } else {
            Logger.debug("yy-videodecoder", "no media decoder instance!");
         }

         return ret;
      }
   }

   /**
    * Returns 0 whether woken by getFrame, timed out or interrupted, so the caller cannot tell
    * whether end-of-stream arrived.
    */
   private int WaitForLastFrames() {
      synchronized(this.decodeLock) {
         if (this.gotAllLastFrames == 0) {
            try {
               this.decodeLock.wait(100L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         return 0;
      }
   }

   /**
    * Called from putFrame with decodeLock held. Recreates the codec with the saved name and type
    * and the same fixed format, then refreshes the buffer arrays; returns 0, or -1 with decoder
    * null. frameInfoList is left as it is.
    */
   private int resetDecoder() {
      if (this.decoder != null) {
         this.safeStopAndRelease();
      }

      try {
         this.decoder = MediaCodec.createByCodecName(this.mDecoderName);
         MediaFormat format = MediaFormat.createVideoFormat(this.mType, 1280, 720);
         format.setInteger("frame-rate", 24);
         this.decoder.configure(format, null, null, 0);
         this.decoder.start();
      } catch (Exception e) {
         Logger.debugThrowable("yy-videodecoder", "failed to start hardware decoder: " + this.mDecoderName + " message: " + e.getMessage(), e);
         if (this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
         }

         return -1;
      }

      this.decodeInputBuffers = this.decoder.getInputBuffers();
      this.decodeOutputBuffers = this.decoder.getOutputBuffers();
      return 0;
   }

   private void fixDecodeFrameSize() {
      // Only AVC streams are adjusted; the identity comparison matches because open assigns this
      // same string literal.
      if (this.mType != "video/avc") {
         return;
      }

      if (this.frameWidthCaclByCaller == this.decodedWidth && this.frameHeightCaclByCaller == this.decodedHeight) {
         return;
      }

      // A caller size of 0 or 1, as after an output that matched no record, leaves the codec's
      // size as it is.
      if (this.frameWidthCaclByCaller > 1 && this.frameHeightCaclByCaller > 1) {
         int alignedCallerWidth = this.frameWidthCaclByCaller - 1 & -16;
         int alignedCallerHeight = this.frameHeightCaclByCaller - 1 & -16;
         // When both sizes fall in the same 16-pixel block grid, the decoded size shrinks to the
         // smaller caller size: caller 1080 and decoded 1088 both give 1072 after (x - 1) & -16,
         // so the width becomes 1080 and cropRight becomes cropLeft + 1079.
         if (alignedCallerWidth == (this.decodedWidth - 1 & -16) && alignedCallerHeight == (this.decodedHeight - 1 & -16)) {
            if (this.frameWidthCaclByCaller < this.decodedWidth) {
               Logger.debug("yy-videodecoder", "fix width:" + this.decodedWidth + "->" + this.frameWidthCaclByCaller);
               this.decodedWidth = this.frameWidthCaclByCaller;
               this.mBufferedFormatValues.cropRight = this.mBufferedFormatValues.cropLeft + this.decodedWidth - 1;
            }

            if (this.frameHeightCaclByCaller < this.decodedHeight) {
               Logger.debug("yy-videodecoder", "fix height:" + this.decodedHeight + "->" + this.frameHeightCaclByCaller);
               this.decodedHeight = this.frameHeightCaclByCaller;
               this.mBufferedFormatValues.cropBottom = this.mBufferedFormatValues.cropTop + this.decodedHeight - 1;
            }

            return;
         } else {
            // A block count mismatch is only logged; the codec's size and crop stay as reported.
            Logger.debug("yy-videodecoder", "mb size mismatch, there must be sth wrong! " + this.frameWidthCaclByCaller + "x" + this.frameHeightCaclByCaller + " and " + this.decodedWidth + "x" + this.decodedHeight);
         }
      }
   }

   /**
    * Maps the sequence number echoed by the codec back to a queued record, fills decodeSeq,
    * decodePts and the caller size, and removes the records used. An empty list, or no usable
    * record, sets all four to 0.
    */
   private void updateOutputFrameInfo(long seq) {
      if (this.frameInfoList.isEmpty()) {
         this.decodeSeq = 0L;
         this.decodePts = 0L;
         this.frameWidthCaclByCaller = 0;
         this.frameHeightCaclByCaller = 0;
         Logger.error("yy-videodecoder", "in fun:updateOutputFrameInfo frameInfoList isempty");
      } else {
         // One pass finds the record whose seq matches and the one with the smallest pts; on equal
         // pts the earlier record is kept.
         FrameInfo2 earliest = this.frameInfoList.get(0);
         FrameInfo2 matched = null;
         Iterator<FrameInfo2> iterator = this.frameInfoList.iterator();

         while(iterator.hasNext()) {
            FrameInfo2 info = iterator.next();
            if (info.seq == seq) {
               matched = info;
            }

            FrameInfo2 candidate;
            if (info.pts < earliest.pts) {
               candidate = info;
            } else {
               candidate = earliest;
            }

            earliest = candidate;
         }

         // Unmatched or non-key outputs, and every output in reorder mode, remove only the chosen
         // record. In reorder mode with records seq 5 pts 300 and seq 6 pts 100, an echoed 5 still
         // reports seq 6 because its pts is smaller.
         if (matched == null || !matched.isKeyFrame || this.isReorderHack) {
            FrameInfo2 outFrameInfo = matched;
            if (this.isReorderHack) {
               outFrameInfo = earliest;
            }

            if (outFrameInfo == null) {
               this.decodeSeq = 0L;
               this.decodePts = 0L;
               this.frameWidthCaclByCaller = 0;
               this.frameHeightCaclByCaller = 0;
               Logger.error("yy-videodecoder", "in fun:updateOutputFrameInfo outFrameInfo is empty! seq:" + seq + ", isReorderHack:" + this.isReorderHack);
            } else {
               this.decodeSeq = outFrameInfo.seq;
               this.decodePts = outFrameInfo.pts;
               this.frameWidthCaclByCaller = outFrameInfo.width;
               this.frameHeightCaclByCaller = outFrameInfo.height;
               this.frameInfoList.remove(outFrameInfo);
               boolean verbose;
               synchronized(Logger.class) {
                  verbose = Logger.verboseEnabled;
               }

               if (verbose) {
                  Logger.debug("yy-videodecoder", "getFrame from decoder, out seq:" + seq + ", fix seq:" + this.decodeSeq + ", now fl size:" + this.frameInfoList.size());
               }
            }
         } else {
            // A matched key frame also drops every record whose seq is at or below its own:
            // records 3, 4, 5 and 7 with key frame 5 leave only 7.
            this.decodeSeq = matched.seq;
            this.decodePts = matched.pts;
            this.frameWidthCaclByCaller = matched.width;
            this.frameHeightCaclByCaller = matched.height;
            Iterator<FrameInfo2> remover = this.frameInfoList.iterator();

            while(remover.hasNext()) {
               if (remover.next().seq <= matched.seq) {
                  remover.remove();
               }
            }

            boolean verbose;
            synchronized(Logger.class) {
               verbose = Logger.verboseEnabled;
            }

            if (verbose) {
               Logger.debug("yy-videodecoder", "getFrame from decoder, out seq:" + seq + ", fix seq:" + this.decodeSeq + ", now fl size:" + this.frameInfoList.size());
            }
         }

      }
   }

   /**
    * Record that putFrame makes for each queued frame: seq is matched against the codec's echoed
    * timestamp, and width and height hold the caller's values as magnitudes.
    */
   public static class FrameInfo2 {
      public long seq;
      public long pts;
      public boolean isKeyFrame;
      public int width;
      public int height;

      public FrameInfo2(long seq, long pts, boolean isKeyFrame, int width, int height) {
         this.seq = seq;
         this.pts = pts;
         this.isKeyFrame = isKeyFrame;
         this.width = width;
         this.height = height;
      }
   }

   /**
    * Integer copy of the last output format; width and height here are the format's own values,
    * not the crop size.
    */
   public static class BufferFormatValues {
      public int cropLeft;
      public int cropRight;
      public int cropTop;
      public int cropBottom;
      public int stride;
      public int sliceHeight;
      public int colorFormat;
      public int width;
      public int height;
   }
}
