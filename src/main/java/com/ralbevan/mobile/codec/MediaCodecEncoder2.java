/*
 * Drives an Android MediaCodec hardware video encoder for a native JNI proxy: open() picks a codec
 * from the configured entries and starts it, putFrame() has the proxy fill an input buffer and
 * queues it with a computed timestamp, and getFrame() drains one output buffer and hands codec
 * config data or encoded frames back to the proxy. resetParams, resetEncodeSize and requseIFrame
 * only record next* values or a flag, and putFrame applies them on its next call, either through
 * setParameters or by draining and recreating the codec. Apart from the releaser thread, every
 * method that touches the codec runs under encoderLock. The waits in putFrame release that lock so
 * getFrame can run in between. close() releases the codec and clears the chosen codec name so
 * later resets cannot recreate it.
 */
package com.ralbevan.mobile.codec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

import java.nio.ByteBuffer;

import media.sdk.core.codec.HardwareCodecConfig;
import app.log.Logger;

@TargetApi(16)
public class MediaCodecEncoder2 {

    /**
     * The active codec, or null before open, after close, or after a failed stop or restart;
     * putFrame and getFrame check it under encoderLock and return early when it is null.
     */
    public android.media.MediaCodec encoder;
    /**
     * Wall-clock milliseconds of the last IllegalStateException in PutEOS; volatile so a reader on
     * another thread sees the newest value.
     */
    public volatile long lastFailTs;
    public static final boolean qcomNewFirwareIsAvailable = true;
    public boolean usingQcomNew265Firware = false;
    public boolean usingQcomNew264Firware = false;
    public boolean mUseQcomLogicIn1v1Mode = false;
    public MediaFormat format;
    /**
     * Codec choice taken from the matched config entry; close() puts these back to -1, null, null
     * and 0.
     */
    public int mColorFormat = -1;
    public String mEncoderName = null;
    public String mType = null;
    public int mEncType = 0;
    /**
     * Buffer arrays fetched after each start; indexes from dequeueInputBuffer and
     * dequeueOutputBuffer point into them, and the output array is refetched on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    public ByteBuffer[] encodeInputBuffers;
    public ByteBuffer[] encodeOutputBuffers;
    public EncoderReleaserThread releaserThread = null;
    /**
     * Values the running codec was configured with; the next* fields hold pending requests that
     * ReSetParamsIfNeeded copies here when it applies them.
     */
    public int encWidth = 0;
    public int encHeight = 0;
    /**
     * Bitrate last configured, before scaling by mBRFactor; aimCodeRate is the most recently
     * requested bitrate, which the Qcom path compares against when deciding on a restart.
     */
    public int codeRatePass2Encoder = 0;
    public int aimCodeRate = 0;
    public int frameRate = 0;
    /**
     * I-frame interval in seconds, as MediaFormat.KEY_I_FRAME_INTERVAL expects; the frame-count
     * form is kept in iFramesInterval_f.
     */
    public int iFramesInterval = 0;
    public int newRequestCodeRate = 0;
    public Object encoderLock = new Object();//To sync the reset action and grabbing, putting actions
    /**
     * Reused by every getFrame call to receive the flags, offset and size of the dequeued output
     * buffer.
     */
    public MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Returned by putFrame when there is no codec or it threw, distinct from the negative index
     * returned when no input buffer freed up in time.
     */
    public static final int K_ENCODE_ERR_FATAL = -2;

    public static final int MAX_OUTPUT_SIZE = 640 * 360 * 4;
    // one 720P YUV420 frame
    public static final int MAX_INPUT_SIZE = 1280 * 720 * 3 / 2;

    /**
     * Same key string as MediaFormat.KEY_I_FRAME_INTERVAL, but in the soft-update path it is sent
     * to setParameters with a frame count, iFramesInterval_f, as its value.
     */
    public final String PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL = "i-frame-interval";

    /**
     * Multiplier on the per-frame timestamp step in putFrame; updatePtsStepFactor sets it before
     * each frame, and it is 1 unless a Qcom firmware flag is set.
     */
    public float ptsStepFactor = 1;
    public final int preAdjustment = 3;

    public boolean mUseHighProfile = false;

    /**
     * Read by open, which takes mime type, codec name, color format and high-profile flag from the
     * last entry whose codecType equals the requested type.
     */
    public HardwareCodecConfig.EncoderEntry[] mConfigEntry = null;
    public YYVideoJniProxy mProxy = null;

    public int stride = 0;
    public int gap = 0;

    /**
     * Only stores the proxy and entries; no codec exists until open succeeds, and the Qcom logic
     * flag stays false until setConfig.
     */
    public MediaCodecEncoder2(YYVideoJniProxy proxy, HardwareCodecConfig.EncoderEntry[] encoderInfo) {
        Logger.debug("yy-audio", "MediaCodecEncoder2 init");
        this.mProxy = proxy;
        mConfigEntry = encoderInfo;
    }

    /**
     * Recreates the codec from the current fields; it runs from ReSetParamsIfNeeded while putFrame
     * holds encoderLock. If the old codec will not stop, it is handed to an EncoderReleaserThread
     * and the method returns with encoder null and no new codec, which putFrame then reports as
     * K_ENCODE_ERR_FATAL.
     */
    private void resetEncoder(){
        if(encoder != null) {
            boolean encoderFailFlag = false;
            try {
                encoder.stop();
            }catch (Exception e){
                e.printStackTrace();
                encoderFailFlag = true;
            }
            if(encoderFailFlag){
                releaserThread = new EncoderReleaserThread();
                releaserThread.codec = encoder;
                encoder = null;
                releaserThread.start();
                return;
            }else {
                encoder.release();
                encoder = null;
            }}

        // close() clears mEncoderName, so a reset after close leaves encoder null.
        if ( mEncoderName== null)
            return;
        int fixedFrameRate = getFixFrameRate();
        Logger.info("yy-videoencoder", "resetEncoder:[" + encWidth + ", " + encHeight
                + "], [BR:" + codeRatePass2Encoder + ", BR SET:" + (int)(codeRatePass2Encoder * mBRFactor) + ", Format: " + mColorFormat + "]"
                + ", [FR:" + frameRate + "(" + fixedFrameRate+ "), IFrameval: " + iFramesInterval + "]");

        // A fresh codec starts with an unscaled timestamp step until updatePtsStepFactor
        // recomputes it.
        newRequestCodeRate = 0;
        ptsStepFactor = 1;
        try {
            encoder= android.media.MediaCodec.createByCodecName(mEncoderName);
            format = android.media.MediaFormat.createVideoFormat(mType, encWidth, encHeight);
            format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, (int)(codeRatePass2Encoder * mBRFactor));
            format.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            format.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, fixedFrameRate);
            format.setInteger(android.media.MediaFormat.KEY_I_FRAME_INTERVAL, iFramesInterval);
            // High profile at level 3.1 is requested only when the entry asks for it and the API
            // level is above 23 (M).
            if (mUseHighProfile && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                format.setInteger(MediaFormat.KEY_LEVEL,MediaCodecInfo.CodecProfileLevel.AVCLevel31);
                Logger.info("yy-videoencoder", "use HighProfile");
            }
            encoder.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // The native side is told of the rebuild only after start succeeds, then the
            // soft-update flag, pending I-frame request and countdown are cleared.
            mProxy.yyvideo_hardware_encoder_reset_done();
            iItvlRst = false;
            requestIframe = false;
            mFramesUntilNextI = 0;
        }
        catch (Exception e){
            // Any failure releases the half-built codec and leaves encoder null, which putFrame
            // turns into K_ENCODE_ERR_FATAL.
            Logger.info("yy-videoencoder", "ex" + e);
            if(encoder != null) {
                encoder.release();
                encoder = null;
            }
            return;
        }

        // If fetching the buffer arrays fails the codec is released as well, so a non-null encoder
        // left by this method has arrays from the same instance.
        try {
            encodeInputBuffers = encoder.getInputBuffers();
            encodeOutputBuffers = encoder.getOutputBuffers();
        }
        catch (Exception e){
            Logger.info("yy-videoencoder", "ex" + e);
            if(encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    // raises the frame rate when interval * frame rate is too small for the hardware encoder
    private int getFixFrameRate() {
        if (mEncType == 2 && mUseQcomLogicIn1v1Mode) { // AVC
            // Example: on the mEncType 2 Qcom path a 2 s interval at 1 fps gives a product of 2,
            // so 3 fps is used; otherwise 1 s at 1 fps gives 1 and 2 fps is used. A frame rate of
            // 0 with a positive interval also takes these branches.
            if (iFramesInterval > 0 && (iFramesInterval * frameRate) <= 2) {
                Logger.info("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate);
                return 3;
            }
        } else {
            if (iFramesInterval > 0 && (iFramesInterval * frameRate) <= 1) {
                Logger.info("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate);
                return 2;
            }
        }

        return frameRate;
    }
    // an I-frame interval of 0 is raised to 1 for the Qualcomm AVC encoder
    private int getFixedIFrameIval(int iFrameInterval){
        // Only a 0 interval on the mEncType 2 Qcom path is changed; every other value passes
        // through.
        if (iFrameInterval == 0) {
            if (mEncType == 2 && mUseQcomLogicIn1v1Mode){
                Logger.warn("yy-videoencoder", "fix iFrameInterval from 0 to 1 for MI NOTE Pro hardware avc encoder");
                return 1;
            }
        }
        return iFrameInterval;
    }

    public native void setJniObject();

    /**
     * Entries are read only when open runs, while the Qcom flag also affects getFixFrameRate and
     * getFixedIFrameIval on their next call.
     */
    public void setConfig(HardwareCodecConfig.EncoderEntry[] encoderInfo, boolean useQcomLogic) {
        mConfigEntry = encoderInfo;
        mUseQcomLogicIn1v1Mode = useQcomLogic;
        Logger.debug("yy-videoencoder", "Using qcom logic: " + useQcomLogic);
    }

    /**
     * Returns 0 once the codec is started, and -1 when there are no entries, no codec name
     * results, or creating, configuring or starting throws. Current and next* values are set equal
     * first, so the first putFrame finds nothing to reset unless a change arrives in between. The
     * I-frame interval starts at 2 s.
     */
    public int open(int encType, int width, int height, int fps, int depth, int brCodeRate, int newFrameRate)
    {
        int fixedFrameRate = 0;

        IpresentationTimeUs = 0;
        encWidth = nextEncWidth = width;
        encHeight = nextEncHeight = height;
        frameRate = nextFrameRate = newFrameRate;
        codeRatePass2Encoder = nextCodeRate = brCodeRate;
        aimCodeRate = brCodeRate;
        iFramesInterval = nextIFramesInterval = 2;
        newRequestCodeRate = 0;
        ptsStepFactor = 1;
        mEncType = encType;
        fixedFrameRate = getFixFrameRate();
        // Frame-count form of the 2 s interval, e.g. 15 fps gives 15 * 2 - 1 = 29.
        nextIFramesInterval_f = fixedFrameRate * nextIFramesInterval - 1;
        iFramesInterval_f = nextIFramesInterval_f;

        if (mConfigEntry == null || mConfigEntry.length == 0) {
            return -1;
        }
        // There is no break, so the last matching entry wins. With no match these fields keep
        // earlier values, which after construction or close() means a null name and a -1 return.
        for (int i = 0; i < mConfigEntry.length; i++) {
            if (mConfigEntry[i].codecType == mEncType) {
                mType = mConfigEntry[i].mimeType;
                mEncoderName = mConfigEntry[i].codecName;
                mColorFormat = mConfigEntry[i].colorFormat;
                mUseHighProfile = mConfigEntry[i].useHighProfile;
            }
        }

        Logger.info("yy-videoencoder", "hardware encoder name:" + mEncoderName);
        Logger.info("yy-videoencoder", "open:[" + width + ", " + height + "]");
        Logger.info("yy-videoencoder", "open:[BR:" + brCodeRate + ", Format: " + mColorFormat + "]");
        Logger.info("yy-videoencoder", "open:[FR:" + newFrameRate + "(" + fixedFrameRate + "), IFrameval: " + iFramesInterval + "]");
        Logger.info("yy-videoencoder", "mUseHighProfile : " + mUseHighProfile);

        if (mEncoderName == null)
            return -1;

        // Both flags are computed and then set to false below, so the Qcom branch here is not
        // entered, and ReSetParamsIfNeeded and updatePtsStepFactor take their default paths.
        usingQcomNew265Firware = (mEncType == 5 && mUseQcomLogicIn1v1Mode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        usingQcomNew264Firware = (mEncType == 2 && mUseQcomLogicIn1v1Mode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        boolean lowBRFactor = false;
        // the Qualcomm firmware logic is currently switched off
        usingQcomNew264Firware = false;
        usingQcomNew265Firware = false;

        // The factor scales every bitrate handed to the codec, e.g. 0.2 turns 1,000,000 bps into
        // 200,000 bps; the last branch leaves mBRFactor as it was.
        if (usingQcomNew265Firware || usingQcomNew264Firware) {
            mBRFactor = 0.2f;
            Logger.warn("yy-video", "[ccc]using new Qcom firware!");
            switchLowIFrameSizeModeHelper = new SwitchLowIFrameSizeModeHelper();
            Logger.warn("yy-video","[ccc]Set BR factor: " + mBRFactor);
        } else if (lowBRFactor) {
            mBRFactor = 0.2f;
            Logger.warn("yy-video","[ccc]Set BR factor: " + mBRFactor);
        } else {
            Logger.warn("yy-video","[ccc]Set BR factor: 1");
        }


        // Holding encoderLock keeps putFrame and getFrame off the codec while it is swapped; an
        // existing codec is stopped and released first.
        synchronized (encoderLock)
        {
            try
            {
                if ( encoder != null )
                {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
                encoder = android.media.MediaCodec.createByCodecName(mEncoderName);

                format = android.media.MediaFormat.createVideoFormat(mType, width, height);
                // The codec gets the bitrate scaled by mBRFactor, while codeRatePass2Encoder keeps
                // the unscaled value.
                format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, (int)(brCodeRate * mBRFactor));
                format.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
                format.setInteger( android.media.MediaFormat.KEY_FRAME_RATE, fixedFrameRate );
                format.setInteger( MediaFormat.KEY_I_FRAME_INTERVAL, iFramesInterval);

                if (mUseHighProfile && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                    format.setInteger(MediaFormat.KEY_LEVEL,MediaCodecInfo.CodecProfileLevel.AVCLevel31);
                    Logger.info("yy-videoencoder", "use HighProfile");
                }
                encoder.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                iItvlRst = false;
                mFramesUntilNextI = 0;
            }
            catch (Exception e)
            {
                Logger.info("yy-videodecoder", "failed to start hardware encoder: " + mEncoderName + " message: " + e.getMessage(), e);
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                return -1;
            }

            Logger.info("yy-videoencoder", "open:" + encoder + ", format:" + format);
            encodeInputBuffers = encoder.getInputBuffers();
            encodeOutputBuffers = encoder.getOutputBuffers();
        }

        stride = width;
        gap = 0;
        return 0;
    }
    /**
     * Reads under encoderLock so the answer reflects a finished open, close or reset rather than
     * one in progress.
     */
    public boolean isEncoderValid() {
        synchronized (encoderLock) {
            return (encoder != null);
        }
    }
    /**
     * Flush and stop run first; if either throws IllegalStateException, the codec is released on
     * an EncoderReleaserThread instead of the calling thread. Other exception types are not caught
     * here.
     */
    public void close() {
        synchronized (encoderLock) {
            if (encoder != null) {
                boolean encoderFailFlag = false;
                try {
                    encoder.flush();
                    encoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    encoderFailFlag = true;
                }
                if(encoderFailFlag){
                    releaserThread = new EncoderReleaserThread();
                    releaserThread.codec = encoder;
                    encoder = null;
                    releaserThread.start();
                }else {
                    encoder.release();
                    encoder = null;
                }
            }
            // These are cleared under the lock, so a putFrame reset that waited on it sees
            // mEncoderName null and does not recreate the encoder.
            mType = null;
            mEncoderName = null;
            mEncType = 0;
            mColorFormat = -1;
        }
    }


    public void requseNewCodeRate(int codeRate) {

    }

    /**
     * Pending values written by resetParams and resetEncodeSize and compared with the current ones
     * on each putFrame; nextIFramesInterval is in seconds, nextIFramesInterval_f in frames.
     */
    public int nextEncWidth, nextEncHeight, nextCodeRate, nextFrameRate, nextIFramesInterval, nextIFramesInterval_f;
    /**
     * smallIFrameModeAim is set by the helper from frame sizes; smallIFrameModeNow takes its value
     * when the Qcom path restarts the codec.
     */
    public boolean smallIFrameModeNow = false;
    public boolean smallIFrameModeAim = false;
    /**
     * Running presentation timestamp in microseconds, zeroed by open and advanced by putFrame for
     * each queued frame.
     */
    public long IpresentationTimeUs;
    public boolean iItvlRst = false; // set after a soft parameter change, cleared when the encoder is recreated

    /**
     * Releases a codec whose stop failed on its own thread, so the thread holding encoderLock does
     * not wait on release; codec must be set before start().
     */
    public static class EncoderReleaserThread extends Thread{
        public MediaCodec codec = null;
        @Override
        public void run(){
            if(codec != null){
                Logger.info("yy-videoencoder","start to release");
                codec.release();
                Logger.info("yy-videoencoder","finished releasing");
                codec = null;
            }
        }
    }


    public boolean requestIframe = false;
    /**
     * Only sets a flag; the sync frame is requested, or the codec restarted, during the next
     * putFrame.
     */
    public void requseIFrame() {
        requestIframe = true;
    }
    public int iFramesInterval_f = 0;
    /**
     * Records the pending frame rate, bitrate and I-frame interval given in frames; nothing
     * reaches the codec until putFrame runs ReSetParamsIfNeeded.
     */
    public void resetParams(int newFrameRateTo, int newBrCode, int newIframeInterval) {

        boolean debug;
        synchronized (Logger.class) {
            debug = Logger.debugEnabled;
        }
        if (debug) {
            Logger.debug("yy-videodecoder", "ResetParams " + newFrameRateTo + " " + newBrCode + " " + newIframeInterval);
        }
        nextCodeRate = newBrCode;
        nextFrameRate = newFrameRateTo;
        if (usingQcomNew265Firware || usingQcomNew264Firware) {
            // The Qcom path keeps the frame count minus one, at least 1, e.g. 30 becomes 29.
            nextIFramesInterval_f = newIframeInterval - 1;
            if (nextIFramesInterval_f < 1)
                nextIFramesInterval_f = 1;
        }
        // Converts frames to whole seconds by integer division, at least 1: 60 frames at 15 fps
        // gives 4, and 20 frames at 30 fps gives 0, raised to 1. A frame rate of 0 throws
        // ArithmeticException.
        nextIFramesInterval = newIframeInterval / newFrameRateTo;
        if (nextIFramesInterval < 1)
            nextIFramesInterval = 1;
        nextIFramesInterval = getFixedIFrameIval(nextIFramesInterval);
    }
    /**
     * Applies pending parameters and returns whether the codec was recreated. putFrame calls it
     * holding encoderLock, which the wait below requires. A true result can leave encoder null,
     * which putFrame checks next.
     */
    @SuppressLint("NewApi")
    private boolean ReSetParamsIfNeeded() {
        boolean needReset = false;
        // Qcom path: restart only on a size change or a large bitrate move, and otherwise push the
        // frame rate, frame-count interval and sync-frame requests through setParameters.
        if (usingQcomNew265Firware || usingQcomNew264Firware) {
            boolean modeChanged = false;
            needReset = true;
            if (usingQcomNew265Firware) {
                smallIFrameModeAim = smallIFrameModeNow = false;
                modeChanged = smallIFrameModeNow != smallIFrameModeAim;
                // Example in normal mode: an aim of 1,000,000 and a new 400,000 give 400,000 * 2.5
                // = 1,000,000 <= aim, so the codec restarts. A new rate above three times the
                // configured rate also restarts it.
                needReset = modeChanged
                        || (smallIFrameModeNow && nextCodeRate != aimCodeRate)
                        || (!smallIFrameModeNow && ((nextCodeRate * 2.5 <= aimCodeRate) || (nextCodeRate > codeRatePass2Encoder * 3)))
                        || nextEncWidth != encWidth || nextEncHeight != encHeight;
            } else if (usingQcomNew264Firware) {
                // The 264 path restarts when the bitrate falls to half the last aim or below, e.g.
                // aim 800,000 and new 400,000, or rises above the configured rate at all.
                needReset = (nextEncWidth != encWidth || nextEncHeight != encHeight
                        || nextCodeRate * 2 <= aimCodeRate || nextCodeRate > codeRatePass2Encoder);
                smallIFrameModeAim = false;
                smallIFrameModeNow = false;
            }



            // The aim follows every request, restart or not, so later comparisons are made against
            // the newest rate.
            aimCodeRate = nextCodeRate;
            if (needReset) {
                // In small-I-frame mode the codec gets 70% of the request, e.g. 1,000,000 becomes
                // 700,000.
                codeRatePass2Encoder = (smallIFrameModeNow = smallIFrameModeAim) ? (int) (nextCodeRate * 0.7f) : nextCodeRate;
                frameRate = nextFrameRate;
                iFramesInterval = nextIFramesInterval;
                iFramesInterval_f = nextIFramesInterval_f;
                encWidth = nextEncWidth;
                encHeight = nextEncHeight;
                requestIframe = false;
                resetEncoder();
                // On a mode switch the helper restarts its sampling: state 3 waits for an I-frame
                // under small mode, state 0 under normal mode.
                if (modeChanged && switchLowIFrameSizeModeHelper != null) {
                    switchLowIFrameSizeModeHelper.firstFrameSize = 0;
                    switchLowIFrameSizeModeHelper.accumulatedSize = 0;
                    switchLowIFrameSizeModeHelper.sampleCount = 0;
                    switchLowIFrameSizeModeHelper.ratioIndex = 0;
                    if (switchLowIFrameSizeModeHelper.owner.smallIFrameModeNow) {
                        switchLowIFrameSizeModeHelper.state = 3;
                    } else {
                        switchLowIFrameSizeModeHelper.state = 0;
                    }
                }
                return true;
            }
            // Soft update: no restart, but a changed frame rate, frame-count interval or I-frame
            // request is sent to the running codec, and iItvlRst is set.
            if (nextFrameRate != frameRate || nextIFramesInterval_f != iFramesInterval_f || requestIframe) {
                frameRate = nextFrameRate;
                iFramesInterval = nextIFramesInterval;
                iFramesInterval_f = nextIFramesInterval_f;
                if (encoder != null) {
                    Bundle params = new Bundle();
                    params.putInt(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, iFramesInterval_f);
                    params.putInt(android.media.MediaFormat.KEY_FRAME_RATE, getFixFrameRate());

                    if (requestIframe) {
                        if (mEncType != 5) { // not HEVC
                            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        } else {
                            Logger.verbose("yy-video", "when using h265hw codec, should not set PARAMETER_KEY_REQUEST_SYNC_FRAME param(it may cause unexpect frame size due to a bug of h265hw codec), and the codec will still produce a sync frame soon since the param PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL is set");
                        }

                        // States 5 and 2 skip sampling until the requested I-frame arrives, then
                        // go back to waiting for the next one.
                        if (switchLowIFrameSizeModeHelper != null) {
                            if (switchLowIFrameSizeModeHelper.owner.smallIFrameModeNow) {
                                switchLowIFrameSizeModeHelper.state = 5;
                            } else {
                                switchLowIFrameSizeModeHelper.state = 2;
                            }
                        }
                        Logger.verbose("yy-video", "[ccc] requestIframe in mediaCodec2");
                    }
                    encoder.setParameters(params);

                    Logger.verbose("yy-video", "[ccc]  softReset encode seting, frameRate:" + getFixFrameRate() + ", i_frame_interval:" + nextIFramesInterval_f + ", requestIframe:" + requestIframe);
                    requestIframe = false;
                    mFramesUntilNextI = 0;
                }
                iItvlRst = true;
            }

        } else {
            // Default path: any change in bitrate, frame rate, interval seconds or size needs a
            // full restart.
            needReset = nextCodeRate != codeRatePass2Encoder || nextFrameRate != frameRate || nextIFramesInterval != iFramesInterval
                    || nextEncWidth != encWidth || nextEncHeight != encHeight;
            // MediaCodec.setParameters exists only from API 19 (KITKAT), so below that an I-frame
            // request can only be met by recreating the codec.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && requestIframe) {
                needReset = true;
            }
            // From API 19 an I-frame request alone is sent as PARAMETER_KEY_REQUEST_SYNC_FRAME; if
            // that throws, a restart is done instead.
            if (!needReset && requestIframe && encoder != null) {
                try {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    encoder.setParameters(params);
                    requestIframe = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    needReset = true;
                }
            }
            // The current fields take the pending values first because resetEncoder configures the
            // new codec from them.
            if (needReset) {
                codeRatePass2Encoder = nextCodeRate;
                frameRate = nextFrameRate;
                iFramesInterval = nextIFramesInterval;
                encWidth = nextEncWidth;
                encHeight = nextEncHeight;
                requestIframe = false;
                // queue end of stream and give getFrame a moment to see it before recreating the encoder
                if (PutEOS() >= 0) {
                    // wait releases encoderLock so getFrame can drain output; its notifyAll on the
                    // end-of-stream buffer ends the wait early, otherwise it times out after 100
                    // ms.
                    try {
                        encoderLock.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Flush errors are only printed; resetEncoder then stops and releases the codec
                // either way.
                if (encoder != null) {
                    try {
                        encoder.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                resetEncoder();
                return true;
            }
        }
        return false;
    }
    /**
     * The size change waits for the next putFrame, while stride is updated at once.
     */
    public void resetEncodeSize(int w, int h, int wf, int hf) {
        this.nextEncWidth = w;
        this.nextEncHeight = h;
        stride = w;
        gap = 0;
    }

    public void stopEncodeThread() {
        close();
    }

    /**
     * Queues an empty buffer flagged end-of-stream without waiting for a free input buffer.
     * Returns its index, or a negative value when there is no codec, no free buffer, or an
     * IllegalStateException, which also records lastFailTs.
     */
    private int PutEOS() {
        int ix = -1;
        boolean debug;
        try {
            if ( encoder == null )
            {
                synchronized (Logger.class) {
                    debug = Logger.debugEnabled;
                }
                if (debug) {
                    Logger.debug("yy-videoencoder", "no media encoder instance!");
                }
                return ix;
            }
            ix = encoder.dequeueInputBuffer( 0 );
            if (ix < 0)
            {
                synchronized (Logger.class) {
                    debug = Logger.debugEnabled;
                }
                if (debug) {
                    Logger.debug("yy-videoencoder", "get media encoder input buffer failed!");
                }
                return ix;
            }
            encodeInputBuffers[ ix ].clear();
            encoder.queueInputBuffer( ix, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM );
            synchronized (Logger.class) {
                debug = Logger.debugEnabled;
            }
            if (debug) {
                Logger.debug("yy-videoencoder", "EOS put");
            }
        }
        catch (IllegalStateException e) {
            lastFailTs = System.currentTimeMillis();
            Logger.info("yy-videoencoder", "Something wrong happend in HW encoder resetting.");
            return -1;
        }

        return ix;
    }

      /**
       * Created only on the Qcom firmware path in open; getFrame feeds it and ReSetParamsIfNeeded
       * sets its state, both skipping it when null.
       */
      public SwitchLowIFrameSizeModeHelper switchLowIFrameSizeModeHelper = null;
      /**
       * Scale applied to codeRatePass2Encoder whenever a bitrate is configured;
       * updatePtsStepFactor divides by the scaled value.
       */
      public float mBRFactor = 1.0f;

    /**
     * Queues one frame: applies pending parameters, then waits for an input buffer for about 20
     * ms, retrying every 10 ms. Returns the queued buffer index, a negative index when none freed
     * up, or K_ENCODE_ERR_FATAL when the codec is missing or throws IllegalStateException.
     */
    @SuppressLint("NewApi")
    public int putFrame()
    {
        synchronized ( encoderLock )
        {
          if ( null == encoder )
                return K_ENCODE_ERR_FATAL;

          if (ReSetParamsIfNeeded() && null == encoder)
              return K_ENCODE_ERR_FATAL;

            updatePtsStepFactor();

            int ix = -1;
            final long startTs = System.currentTimeMillis();
            try
            {
                do
                {
                    ix = encoder.dequeueInputBuffer(0);
                    if (ix < 0)
                    {
                        try {
                            // wait gives up encoderLock so getFrame can release output buffers,
                            // which can free input buffers; an interrupt is only printed.
                            encoderLock.wait(10);
                        } catch (InterruptedException e1) {

                            e1.printStackTrace();

                        }
                        // close() may have released the encoder while the lock was let go.
                        if (null == encoder)
                            return K_ENCODE_ERR_FATAL;
                    }
                    if (ix < 0) {
                        long currentTime = System.currentTimeMillis();
                        // The 20 ms limit counts from the first dequeue, so a busy codec gets only
                        // a few attempts before putFrame gives up on the frame.
                        if ((currentTime - startTs) >= 20) {
                            break;
                        }
                    }
                }
                while ( ix < 0 );

                if (ix < 0) {
                    Logger.debug("yy-videoencoder", "Got negative index");
                } else {
                    encodeInputBuffers[ix].clear();
                    // The proxy writes the raw frame into the cleared buffer and returns its byte
                    // count, which becomes both the limit and the queued size.
                    int remaining = mProxy.yyvideo_hardware_encoder_put_frame(encodeInputBuffers[ix]);
                    encodeInputBuffers[ix].limit(remaining);
                    // The step is one frame period in microseconds times ptsStepFactor, e.g. 25
                    // fps gives 40000; a frame rate of 0 uses 1 to avoid dividing by zero. The
                    // compound assignment narrows the float sum back to long.
                    int baseSwapUs = (frameRate == 0) ? 1 : (1000000 / frameRate);
                    IpresentationTimeUs += baseSwapUs * ptsStepFactor;
                    encoder.queueInputBuffer( ix, 0, remaining, IpresentationTimeUs, 0);
                    mProxy.yyvideo_hardware_encoder_putframe_succeed();
                }

                return ix;
            }
            catch (IllegalStateException e) {
                Logger.info("yy-videoencoder", "Something wrong happend in HW encoder.");
            }

            return K_ENCODE_ERR_FATAL;
        }
    }

    /**
     * Countdown of frames to the next I-frame on the 265 Qcom path, reloaded from
     * iFramesInterval_f when it drops below 0.
     */
    public int mFramesUntilNextI = 0;

    /**
     * Off the Qcom path, or when aimCodeRate is not positive, the factor is 1. Otherwise it is the
     * aim over the scaled configured rate, e.g. aim 1,000,000 with configured 1,000,000 and factor
     * 0.2 gives 1,000,000 / 200,000 = 5, spacing timestamps five frame periods apart. The
     * do/while(false) only gives break a block to leave.
     */
    private void updatePtsStepFactor(){
        int aimBitsPerFrame = aimCodeRate;

        do {
            if ((usingQcomNew265Firware || usingQcomNew264Firware) && aimBitsPerFrame > 0)
            {
                float bitsPerFrame = codeRatePass2Encoder * mBRFactor;
                ptsStepFactor = aimBitsPerFrame * 1.0f / bitsPerFrame;
                if (usingQcomNew265Firware) {
                    // Countdown values 3 and 2 shrink the step to a fifth for those frames.
                    if (mFramesUntilNextI <= 3 && mFramesUntilNextI > 1) {
                        ptsStepFactor *= 0.2;
                    }
                    --mFramesUntilNextI;
                    if (mFramesUntilNextI < 0)
                        mFramesUntilNextI = iFramesInterval_f;
                }
                break;
            }

            ptsStepFactor = 1;

        }while (false);

    }
    /**
     * Inner helper bound to its encoder through owner; getFrame calls onFrame for each encoded
     * frame with flag 1 for sync frames and 2 otherwise, and a ring of three ratios decides
     * smallIFrameModeAim.
     */
    public class SwitchLowIFrameSizeModeHelper {
        // state 0-2: normal I-frame mode, 3-5: small I-frame mode
        public int sampleCount = 0;
        public int firstFrameSize = 0;
        public int accumulatedSize = 0;
        public float[] ratios = {0, 0, 0};
        public int ratioIndex = 0;
        public int state = 0;
        public final MediaCodecEncoder2 owner = MediaCodecEncoder2.this;
        public void onFrame(byte flag, int size) {
            //flag 1 for iframe 2 for pframe
            switch (state) {
                case 0: //wait for iframe
                    if (flag == 0x01) {
                        state = 1;
                        accumulatedSize = 0;
                    }
                    break;
                case 1: { //collect pSumsize untill meet an iframe
                    if (flag == 0x01) {
                        accumulatedSize += size;
                        // The state 1 ratio is the I-frame size over itself plus the frames since
                        // the previous I-frame, e.g. 500 bytes after 300 bytes of P-frames gives
                        // 500 / 800 = 0.625.
                        ratios[ratioIndex] = size * 1.0f / accumulatedSize;
                        Logger.verbose("yy-video","[ccc]IFrame Ratio:" + ratios[ratioIndex]);

                        ratioIndex = (++ratioIndex) % ratios.length;

                        // From the fourth sample on, three ratios all above 0.5 ask for small
                        // mode; sampleCount is not reset in this state.
                        if (++sampleCount > 3) {
                            if (ratios[0] > 0.5 && ratios[1] > 0.5 && ratios[2] > 0.5) {
                                owner.smallIFrameModeAim = true;
                                Logger.verbose("yy-video", "[ccc]switch to smallIFrameMode!");
                            }
                        }
                        accumulatedSize = 0;
                    } else {
                        accumulatedSize += size;
                    }
                }
                break;
                // State 2 follows an I-frame request in normal mode and drops to state 0 at the
                // next I-frame, so that group is not sampled.
                case 2: {
                    if (flag == 0x01) {
                        state = 0;
                        accumulatedSize = 0;
                    }
                }
                break;
                case 3: {
                    if (flag == 0x01) {
                        firstFrameSize = size;
                        accumulatedSize = firstFrameSize;
                        state = 4;
                    }
                }
                break;
                case 4: {
                    if (flag == 0x01) {
                        // The state 4 ratio compares the I-frame that opened the group with the
                        // whole group, e.g. a 500-byte I-frame followed by 1,500 bytes of P-frames
                        // gives 500 / 2000 = 0.25.
                        ratios[ratioIndex] = firstFrameSize * 1.0f / accumulatedSize;
                        Logger.verbose("yy-video","[ccc]IFrame Ratio:" + ratios[ratioIndex]);
                        ratioIndex = (++ratioIndex) % ratios.length;

                        if (++sampleCount > 3) {
                            // From the fourth sample on, three ratios all under 0.35 return the
                            // aim to normal mode.
                            if (ratios[0] < 0.35 && ratios[1] < 0.35 && ratios[2] < 0.35) {
                                owner.smallIFrameModeAim = false;
                                Logger.verbose("yy-video","[ccc]switch to normalIFrameMode!");
                            } else {
                                accumulatedSize = 0;
                            }
                        }
                        // The current I-frame opens the next group being measured.
                        firstFrameSize = size;
                        accumulatedSize = firstFrameSize;
                    } else {
                        accumulatedSize += size;
                    }
                }
                break;
                // State 5 mirrors state 2 for small mode and resumes at state 3.
                case 5: {
                    if (flag == 0x01) {
                        state = 3;
                        accumulatedSize = 0;
                    }
                }
                break;
            }
        }
    }
    /**
     * Drains at most one output buffer without blocking. Returns the proxy's frame_ready result
     * for an encoded frame, and -1 for no output, end-of-stream, buffer or format changes, codec
     * config data, a missing codec or an exception.
     */
    public int getFrame()
    {
        //really dequeue
        int ix = -1;
        int ret = -1;
        synchronized ( encoderLock )
        {
            if ( null == encoder )
                return ret;
            try
            {
                ix = encoder.dequeueOutputBuffer(info, 0);
                if ( ix == android.media.MediaCodec.INFO_TRY_AGAIN_LATER )
                    return ret;

                // The end-of-stream buffer queued by PutEOS wakes the wait in ReSetParamsIfNeeded,
                // which then flushes and recreates the codec.
                if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) == android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                {
                    //put EOS success
                    Logger.debug("yy-videoencoder", "EOS got");
                    encoderLock.notifyAll();

                    return ret;
                }

                // These info codes carry no buffer, so nothing is released for them.
                if (ix == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.debug("yy-videoencoder", "encode output buffer changed");
                    encodeOutputBuffers = encoder.getOutputBuffers();
                }
                else if (ix == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.info("yy-videoencoder", "encode output format changed:" + encoder.getOutputFormat());
                }
                else
                {
                    // Codec config output goes to the proxy's setconfig; every other buffer is an
                    // encoded frame whose flag byte is 1 for a sync frame and 2 otherwise, the
                    // same value the helper receives.
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                            == android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                    {
                        mProxy.yyvideo_hardware_encoder_setconfig(encodeOutputBuffers[ix], info.offset, info.size);
                    } else {
                        // encoding frame
                        ret = mProxy.yyvideo_hardware_encoder_frame_ready(encodeOutputBuffers[ix],info.offset,info.size, (byte) ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME ? 0x01 : 0x02));
                        if (switchLowIFrameSizeModeHelper != null)
                            switchLowIFrameSizeModeHelper.onFrame((byte) ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME ? 0x01 : 0x02), info.size);
                    }

                    // The buffer goes back to the codec only after the proxy call that reads it
                    // has returned.
                    encoder.releaseOutputBuffer(ix, false);
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                return -1;
            }
        }
        return ret;
    }
}
