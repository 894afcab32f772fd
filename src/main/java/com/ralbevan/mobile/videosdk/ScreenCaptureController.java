/*
 * Turns screen images into video frames. onCaptureData converts each RGBA Image to a YUV420 buffer
 * and, for landscape, rotates it 90 degrees unless the native proxy's fixGameOrientation flag is
 * set. encodeData then passes the buffer to the native encoder and to the ScreenCaptureCallback.
 * When no new image arrives within 41 ms, mPushDataTask re-encodes the last buffer with an
 * advanced timestamp. Calls must go setCaptureFormat while paused, then startCapture (which
 * allocates the buffers), then onCaptureData, then stopCapture (which frees them). The
 * synchronized methods and the repeat task hold the instance monitor, while the mute flag is
 * volatile instead.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Handler;

import java.nio.ByteBuffer;

import videosdk.core.base.jni.JniProxyHolder;
import app.log.Logger;

public class ScreenCaptureController {
    /**
     * 41 ms per frame is about 24 frames per second (1000 / 41 ≈ 24.4), matching the literal delay
     * used below.
     */
    private static final int FRAME_INTERVAL = 41;
    private static final String TAG = "ScreenCaptureController";
    public final ScreenCaptureCallback mCallback;
    private int mCaptureHeight;
    /**
     * Starts true; setCaptureFormat only takes effect while it is true, and images and the repeat
     * task are ignored until startCapture clears it.
     */
    private boolean mCapturePause = true;
    private int mCaptureSize;
    private int mCaptureWidth;
    private byte[] mData;
    public Handler mHandler;
    /**
     * Written by the unsynchronized muteVideo and read in encodeData, so volatile makes a mute
     * visible to the capture thread without the lock.
     */
    private volatile boolean mIsVideoMuted = false;
    /**
     * Milliseconds: set from the native clock for each real image and advanced by 41 for every
     * repeated frame.
     */
    private long mLastTimestamp;
    private YYVideo.Orientation mOrientation = YYVideo.Orientation.PORTRAIT;
    private int mPixelFormat;
    /**
     * Runs on mHandler's thread. Unless paused, it re-encodes the current buffer 41 ms after the
     * last timestamp and reposts itself, so the last frame keeps repeating until a new image
     * reschedules it or stopCapture removes it.
     */
    public Runnable mPushDataTask = new Runnable() { 
        public void run() {
            synchronized (ScreenCaptureController.this) {
                if (ScreenCaptureController.this.mCapturePause) {
                    return;
                }
                if (ScreenCaptureController.this.mHandler != null) {
                    ScreenCaptureController.this.mLastTimestamp += 41;
                    ScreenCaptureController.this.encodeData(ScreenCaptureController.this.mLastTimestamp);
                    ScreenCaptureController.this.mHandler.postDelayed(ScreenCaptureController.this.mPushDataTask, 41);
                }
            }
        }
    };
    /**
     * Output arrays for the native encoders: seven ints for yyvideo_encode and six for
     * yyvideo_encode_withROI. roiIn holds base width, base height, then the left, top, right and
     * bottom of the crop.
     */
    private int[] roiAndOrientationOutput = new int[7];
    private int[] roiIn = new int[6];
    private int[] roiOut = new int[6];
    /**
     * Second buffer, allocated only for landscape without fixGameOrientation; it and mData swap
     * roles after each rotation, so no array is allocated per frame.
     */
    private byte[] rotatedData;

    public interface ScreenCaptureCallback {
        void onCaptureFrame(byte[] data, int width, int height);
    }

    public ScreenCaptureController(ScreenCaptureCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Only applies while paused; a call during capture is logged and ignored, so the format must
     * be set before startCapture.
     */
    public synchronized void setCaptureFormat(int width, int height, int pixelFormat, YYVideo.Orientation orientation, YYVideo.CropInfo cropInfo) {
        Logger.info(TAG, "setCaptureFormat width=" + width + ",height=" + height + ",pixelFormat=" + pixelFormat + ",orientation=" + orientation + ",cropInfo=" + cropInfo);
        if (this.mCapturePause) {
            this.mCaptureWidth = width;
            this.mCaptureHeight = height;
            this.mPixelFormat = pixelFormat;
            this.mOrientation = orientation;
            if (cropInfo != null) {
                this.roiIn[0] = cropInfo.widthBase;
                this.roiIn[1] = cropInfo.heightBase;
                this.roiIn[2] = cropInfo.cropLeft;
                this.roiIn[3] = cropInfo.cropTop;
                this.roiIn[4] = cropInfo.cropRight;
                this.roiIn[5] = cropInfo.cropBottom;
            } else {
                // No crop: the region of interest covers the whole frame
                this.roiIn[0] = this.mOrientation == YYVideo.Orientation.PORTRAIT ? this.mCaptureWidth : this.mCaptureHeight;
                this.roiIn[1] = this.mOrientation == YYVideo.Orientation.PORTRAIT ? this.mCaptureHeight : this.mCaptureWidth;
                this.roiIn[2] = 0;
                this.roiIn[3] = 0;
                // Right and bottom are inclusive last indices: portrait 720x1280 gives {720, 1280,
                // 0, 0, 719, 1279}, and a landscape capture of 1280x720 swaps the bases to give
                // the same array.
                this.roiIn[4] = this.roiIn[0] - 1;
                this.roiIn[5] = this.roiIn[1] - 1;
            }
            return;
        }
        Logger.error(TAG, "capture running in setCaptureFormat");
    }

    public synchronized void startCapture() {
        Logger.info(TAG, "startCapture");
        if (this.mCapturePause) {
            this.mCapturePause = false;
            JniProxyHolder.proxy.yyvideo_setCapturePaused(this.mCapturePause);
            YYVideoJniProxy yYVideoJniProxy = JniProxyHolder.proxy;
            // With fixGameOrientation the raw capture size is passed for both pairs; otherwise the
            // first pair is -1 and the second is the frame size after rotation, with width and
            // height swapped for landscape.
            if (yYVideoJniProxy.fixGameOrientation) {
                yYVideoJniProxy.yyvideo_setSize(this.mCaptureWidth, this.mCaptureHeight, this.mCaptureWidth, this.mCaptureHeight);
            } else {
                yYVideoJniProxy.yyvideo_setSize(-1, -1, this.mOrientation == YYVideo.Orientation.PORTRAIT ? this.mCaptureWidth : this.mCaptureHeight, this.mOrientation == YYVideo.Orientation.PORTRAIT ? this.mCaptureHeight : this.mCaptureWidth);
            }
            // YUV420 needs 1.5 bytes per pixel: 720x1280 gives 720 * 1280 * 3 / 2 = 1382400 bytes.
            this.mCaptureSize = (this.mCaptureWidth * this.mCaptureHeight) * 3;
            this.mCaptureSize /= 2;
            this.mData = new byte[this.mCaptureSize];
            if (!JniProxyHolder.proxy.fixGameOrientation && this.mOrientation == YYVideo.Orientation.LANDSCAPE) {
                this.rotatedData = new byte[this.mCaptureSize];
            }
            // The Handler is recreated lazily in onCaptureData, which binds it to the Looper of
            // the thread that delivers images; the timestamp is likewise replaced there from the
            // native clock.
            this.mHandler = null;
            this.mLastTimestamp = 0;
            return;
        }
        Logger.error(TAG, "capture running in start");
    }

    public synchronized void stopCapture() {
        Logger.info(TAG, "stopCapture");
        if (!this.mCapturePause) {
            this.mCapturePause = true;
            JniProxyHolder.proxy.yyvideo_setCapturePaused(this.mCapturePause);
            YYVideoJniProxy yYVideoJniProxy = JniProxyHolder.proxy;
            if (yYVideoJniProxy.fixGameOrientation) {
                yYVideoJniProxy.yyvideo_setDisableResolutionChange(0);
            }
            this.mCaptureSize = 0;
            this.mCaptureWidth = 0;
            this.mCaptureHeight = 0;
            this.mData = null;
            this.rotatedData = null;
            // Cancels any pending repeat so nothing is posted after the buffers are freed; a run
            // that slips through would still return on the pause flag.
            if (this.mHandler != null) {
                this.mHandler.removeCallbacks(this.mPushDataTask);
            }
            return;
        }
        Logger.warn(TAG, "capture stopped in stop");
    }

    @TargetApi(21)
    public synchronized void onCaptureData(Image img) {
        if (this.mCapturePause) {
            Logger.error(TAG, "onCaptureData in paused state");
            return;
        }
        if (this.mHandler == null) {
            this.mHandler = new Handler();
        }
        JniProxyHolder.proxy.yyvideo_incCameraFrameCount();
        this.mLastTimestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        try {
            int w = img.getWidth();
            int h = img.getHeight();
            if (w == this.mCaptureWidth && h == this.mCaptureHeight) {
                Image.Plane[] planes = img.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                // Row stride divided by pixel stride gives the padded row length in pixels; for
                // example, a 2944-byte stride with 4-byte pixels is 736 pixels for a 720-wide
                // image. Only plane 0 is read.
                AutoToucherWrapper.bigo_rgbaToYuv420(this.mData, buffer, w, h, planes[0].getRowStride() / planes[0].getPixelStride(), 601);
                if (JniProxyHolder.proxy.fixGameOrientation) {
                    encodeData(this.mLastTimestamp);
                } else {
                    if (this.mOrientation == YYVideo.Orientation.LANDSCAPE) {
                        // Rotation writes into rotatedData, then the references are swapped so
                        // mData holds the rotated frame and the old array becomes the next target.
                        AutoToucherWrapper.bigo_rotate90(this.rotatedData, this.mData, w, h);
                        byte[] previous = this.mData;
                        this.mData = this.rotatedData;
                        this.rotatedData = previous;
                    }
                    encodeData(this.mLastTimestamp);
                }
                // Rescheduling after each real frame means the repeat task fires only when the
                // next image is more than 41 ms late.
                this.mHandler.removeCallbacks(this.mPushDataTask);
                this.mHandler.postDelayed(this.mPushDataTask, 41);
            } else {
                Logger.error(TAG, "image size mismatch width " + w + " height " + h + " capture width " + this.mCaptureWidth + " height " + this.mCaptureHeight);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "handle image failed", ex);
        }
    }

    /**
     * Not synchronized itself; both callers shown hold the instance monitor. A missing or
     * undersized buffer, such as a null mData after stopCapture, only logs a warning. Muting skips
     * the encoder, but the callback still receives the frame.
     */
    public void encodeData(long timestamp) {
        if (this.mData == null || this.mData.length < (((this.mCaptureWidth * this.mCaptureHeight) * 3) / 2) || this.mCaptureWidth <= 0 || this.mCaptureHeight <= 0) {
            Logger.warn(TAG, "encodeData mismatch data.length=" + (this.mData != null ? this.mData.length : 0) + " width=" + this.mCaptureWidth + " height=" + this.mCaptureHeight);
        } else if (JniProxyHolder.proxy.fixGameOrientation) {
            if (!this.mIsVideoMuted) {
                JniProxyHolder.proxy.yyvideo_encode(this.mData, this.mCaptureWidth, this.mCaptureHeight, timestamp, false, this.mIsVideoMuted, 1, this.mOrientation.ordinal(), YYVideo.OrientationFlag.SOURCE_ORIENTATION.ordinal(), YYVideo.RenderMode.FIT_CENTER.ordinal(), this.roiAndOrientationOutput, false, false);
            }
            this.mCallback.onCaptureFrame(this.mData, this.mCaptureWidth, this.mCaptureHeight);
        } else {
            if (!this.mIsVideoMuted) {
                // The buffer was rotated for landscape, so width and height are swapped: a
                // 1280x720 capture is encoded as 720x1280, matching what roiIn describes.
                JniProxyHolder.proxy.yyvideo_encode_withROI(this.mData, this.mOrientation == YYVideo.Orientation.LANDSCAPE ? this.mCaptureHeight : this.mCaptureWidth, this.mOrientation == YYVideo.Orientation.LANDSCAPE ? this.mCaptureWidth : this.mCaptureHeight, timestamp, false, this.mIsVideoMuted, 1, this.roiIn, (byte) this.mOrientation.ordinal(), this.roiOut);
            }
            this.mCallback.onCaptureFrame(this.mData, this.mOrientation == YYVideo.Orientation.LANDSCAPE ? this.mCaptureHeight : this.mCaptureWidth, this.mOrientation == YYVideo.Orientation.LANDSCAPE ? this.mCaptureWidth : this.mCaptureHeight);
        }
    }

    /**
     * Not synchronized; the volatile field carries the change to the next encodeData call.
     */
    public void muteVideo(boolean mute) {
        Logger.info(TAG, "muteVideo " + mute);
        this.mIsVideoMuted = mute;
    }
}
