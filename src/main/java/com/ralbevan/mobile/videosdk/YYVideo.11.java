package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.ralbevan.mobile.mediasdk.IPInfo;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import sdk.media.common.jni.MediaNative;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {

    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;

    // Camera preview regin.
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    private ICameraCtrl mCameraCtrl;

    GLSurfaceView mShowView;

    private AtomicBoolean mVideoStarted;
    private boolean mIsCapturePaused;

    public float mZoomRatio;
    public float mMaxScale;
    public int mMaxZoom;
    public float mScale;

    private long mLastVideoStartTs;
    private long mLastVideoDuration;

    public interface ICameraCtrl {
        public boolean switchCamera(int newCameraId);

        public boolean openCamera(int facing, int w, int h) throws InvalidCameraIndexException;

        public boolean openCamera();

        public void pauseCapture();

        public void resumeCapture();

        public void safeReleaseCamera();
    }

    public class CustomCaptureCtrl implements ICameraCtrl {

        /**
         * This control does not drive a camera. Open calls report failure, switching reports
         * success, and the rest do nothing.
         */
        private CustomCaptureCtrl() {}

        @Override
        public boolean switchCamera(int newCameraId) {
            return true;
        }

        @Override
        public boolean openCamera(int facing, int w, int h)
                throws InvalidCameraIndexException {
            return false;
        }

        @Override
        public boolean openCamera() {
            return false;
        }

        @Override
        public void pauseCapture() {

        }

        @Override
        public void resumeCapture() {

        }

        @Override
        public void safeReleaseCamera() {

        }

    }

    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {

        @Override
        public void safeReleaseCamera() {
            // Release must run on the handler thread. Callers on other threads block for up to 4
            // seconds. If posting fails, release is done on the caller's thread.
            if (Looper.myLooper() != mHandlerThread.getLooper()) {
                final CountDownLatch waitCallbackLatch = new CountDownLatch(1);
                boolean setCallbackSuc = mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doSafeReleaseCamera();
                        waitCallbackLatch.countDown();
                    }
                });
                if (setCallbackSuc) {
                    try {
                        if (!waitCallbackLatch.await(4, TimeUnit.SECONDS)) {
                            Logger.e("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.e("YYVideo", "await interrupted", e);
                    }
                } else {
                    doSafeReleaseCamera();
                }
            } else {
                doSafeReleaseCamera();
            }

            // 等待消息执行结束
            if (Looper.myLooper() != mHandlerThread.getLooper()) {
                final CountDownLatch waitCallbackLatch2 = new CountDownLatch(1);
                boolean setCallbackSuc2 = mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitCallbackLatch2.countDown();
                    }
                });
                if (setCallbackSuc2) {
                    try {
                        if (!waitCallbackLatch2.await(4, TimeUnit.SECONDS)) {
                            Logger.e("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.e("YYVideo", "await interrupted", e);
                    }
                } else {
                    Logger.w("YYVideo", "fail to post in safeReleaseCamera");
                }
            }
        }

        @Override
        public void resumeCapture() {
            Logger.i("YYVideo", "resumeCapture paused=" + mIsCapturePaused + ", camera=" + mCamera);
            // Does nothing unless capture is paused. The camera is reopened under cameraLock only
            // if it has been released.
            if (!mIsCapturePaused) {
                return;
            }
            cameraLock.lock();
            try {
                if (mCamera == null) {
                    mCameraCtrl.openCamera();
                }
            } finally {
                cameraLock.unlock();
            }
            mIsCapturePaused = false;
            MediaNative.Video.yyvideo_setCapturePaused(mIsCapturePaused);
        }

        @Override
        public void pauseCapture() {
            Logger.i("YYVideo", "pauseCapture paused=" + mIsCapturePaused);
            // Ignore repeated pauses, so that the release and the duration bookkeeping run only
            // once.
            if (mIsCapturePaused) {
                return;
            }
            mCameraCtrl.safeReleaseCamera();
            mIsCapturePaused = true;
            MediaNative.Video.yyvideo_setCapturePaused(mIsCapturePaused);
            // getAndSet makes sure the running time is added only once per start.
            // mLastVideoStartTs of 0 means no start time was recorded.
            if (mVideoStarted.getAndSet(false)) {
                if (mLastVideoStartTs > 0) {
                    mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
                    mLastVideoStartTs = 0;
                }
            }
        }

        @Override
        public boolean switchCamera(int newCameraId) {
            return switchCamera(newCameraId, mPreferEncodeWidth, mPreferEncodeHeight);
        }

        public class AutoFocusTask implements Runnable {
            private static final int AUTO_FOCUS_INTERV = 10000;
            private boolean mEnabled = false;
            private DummyFocusCallback mDummyCallback = new DummyFocusCallback();

            private AutoFocusTask() {}

            /**
             * Reschedule every 10 seconds while enabled. stop() clears the flag and removes
             * pending runs.
             */
            private void postNext() {
                if (mHandler != null) {
                    mHandler.postDelayed(this, AUTO_FOCUS_INTERV);
                }
            }

            @Override
            public void run() {
                if (mEnabled) {
                    autoFocus(mDummyCallback);
                    postNext();
                }
            }

            public void start() {
                mEnabled = true;
                postNext();
            }

            public void stop() {
                mEnabled = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(this);
                }
            }
        }

        public void initZoom() {
            if (mShowView == null) {
                Logger.e("YYVideo", "initZoom show view not set");
                return;
            }
            // mScale resets to 1 whenever zoom is supported.
            if (mCamera.isZoomSupported()) {
                mScale = 1;
                int max = mCamera.getMaxZoom();
                if (max > 1) {
                    mMaxZoom = max;
                    // With up to 8 zoom steps, each unit of scale maps to one step. Larger ranges
                    // are spread over scale 1..8. For example, max 31 gives a ratio of 30/7, about
                    // 4.29 steps per unit.
                    if (max <= 8) {
                        // x2,x3 等
                        mMaxScale = max;
                        mZoomRatio = 1;
                    } else {
                        // x8, x16
                        mMaxScale = 8;
                        mZoomRatio = (max - 1) / 7.0f;
                    }
                }
                // Add half a unit of headroom to the maximum scale. If max <= 1, this is added to
                // the previous mMaxScale.
                mMaxScale += 0.5;
            } else {
                Logger.i("YYVideo", "initZoom zoom not support");
                mMaxZoom = 1;
                mMaxScale = 1;
                mZoomRatio = 1;
            }
        }

        public void autoFocus(Camera.AutoFocusCallback callback) {
            cameraLock.lock();
            try {
                // Skip if the camera has been released. The lock keeps it from being released
                // during the call.
                if (mCamera != null) {
                    ICamera.AutoFocusCallback cb = new ICamera.AutoFocusCallback();
                    cb.setAutoFocusCallback(callback);
                    mCamera.setAutoFocusCallback(cb);
                }
            } finally {
                cameraLock.unlock();
            }
        }

        // Throws the given throwable without declaring it as checked.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast lets checked exceptions pass out of methods that do not declare
            // them. The method never actually returns.
            throw (T) thrown;
        }

        public class MyOptimalViewSizeSelector implements ICamera.OptimalViewSizeSelector {

            @Override
            public ICamera.ViewSize selectOptimalViewSize(ICamera.ViewSize[] sizes) {
                // Sizes are swapped in place into portrait order (width <= height expected), so
                // that they can be compared with the portrait-style preferred sizes such as
                // 480x640.
                if (!portrait) {
                    for (ICamera.ViewSize viewSize : sizes) {
                        int width = viewSize.width;
                        viewSize.width = viewSize.height;
                        viewSize.height = width;
                    }
                }

                // Sort ascending by width, then by height. The searches below rely on this order.
                java.util.Arrays.sort(sizes, new Comparator<ICamera.ViewSize>() {
                    @Override
                    public int compare(ICamera.ViewSize w1, ICamera.ViewSize w2) {
                        if (w1.width != w2.width) {
                            return w1.width - w2.width;
                        }
                        return w1.height - w2.height;
                    }
                });

                int MODEL_PREVIEW_WIDTH = 480;
                int MODEL_PREVIEW_HEIGHT = 640;
                if (Build.MODEL.contains("ONEPLUS A3000")) {
                    MODEL_PREVIEW_WIDTH = 720;
                    MODEL_PREVIEW_HEIGHT = 1280;
                }

                int optimalIndex = -1;
                // Use the fixed model preview size only when both the minimum capture width and
                // the preferred encode size fit inside it.
                if (mMinCaptureWidth <= MODEL_PREVIEW_WIDTH
                        && mPreferEncodeWidth <= MODEL_PREVIEW_WIDTH
                        && mPreferEncodeHeight <= MODEL_PREVIEW_HEIGHT) {
                    for (int i = 0; i < sizes.length; i++) {
                        if (sizes[i].width == MODEL_PREVIEW_WIDTH
                                && sizes[i].height == MODEL_PREVIEW_HEIGHT) {
                            optimalIndex = i;
                            break;
                        }
                    }
                }
                if (optimalIndex == -1) {
                    int MODEL_PREVIEW_WIDTH_2 = 720;
                    int MODEL_PREVIEW_HEIGHT_2 = 1280;
                    // The 720x1280 shortcut needs the preferred encode size to be exactly
                    // 720x1280.
                    if (mMinCaptureWidth <= MODEL_PREVIEW_WIDTH_2
                            && mPreferEncodeWidth == MODEL_PREVIEW_WIDTH_2
                            && mPreferEncodeHeight == MODEL_PREVIEW_HEIGHT_2) {
                        for (int i = 0; i < sizes.length; i++) {
                            if (sizes[i].width == MODEL_PREVIEW_WIDTH_2
                                    && sizes[i].height == MODEL_PREVIEW_HEIGHT_2) {
                                optimalIndex = i;
                                break;
                            }
                        }
                    }
                }
                if (optimalIndex == -1) {
                    // 返回第一个大预览大小
                    optimalIndex = sizes.length;
                    for (int i = 0; i < sizes.length; i++) {
                        // Skip sizes whose width or height is not a multiple of 4.
                        if (sizes[i].width % 4 != 0 || sizes[i].height % 4 != 0) {
                            Logger.i("YYVideo", "ignore " + sizes[i].width + "x" + sizes[i].height);
                            continue;
                        }
                        // Width must be strictly greater than mMinCaptureWidth. Because sizes are
                        // sorted ascending, the first match is the smallest one that is large
                        // enough.
                        if (sizes[i].width > mMinCaptureWidth
                                && sizes[i].width >= mPreferEncodeWidth
                                && sizes[i].height >= mPreferEncodeHeight) {
                            optimalIndex = i;
                            break;
                        }
                    }
                }
                if (optimalIndex == sizes.length) {
                    optimalIndex = 0;
                    // 返回不超过720x1280的最大预览大小
                    for (int i = sizes.length - 1; i > 0; i--) {
                        if (sizes[i].width <= 720 && sizes[i].height <= 1280) {
                            optimalIndex = i;
                            break;
                        }
                    }
                    // Set once no size met the minimum width. After this, the exact-size shortcuts
                    // above can no longer apply.
                    mMinCaptureWidth = Integer.MAX_VALUE;
                }

                ICamera.ViewSize res = sizes[optimalIndex];
                // Record the chosen camera size before it is replaced; the checks below compare it
                // with the preferred encode size and the region is cut from it.
                mCameraRawWidth = res.width;
                mCameraRawHeight = res.height;
                if ((mPreferEncodeHeight > 640 || mPreferEncodeWidth > 360)
                        && (mCameraRawWidth != mPreferEncodeWidth || mCameraRawHeight != mPreferEncodeHeight)) {
                    // 宽高按16对齐
                    res.width = (mPreferEncodeWidth + 16 - 1) & (~(16 - 1));
                    res.height = (mPreferEncodeHeight + 16 - 1) & (~(16 - 1));
                    // 将预览尺寸设置成比例相同最接近的分辨率
                    if ((mCameraRawHeight * res.width) > (mCameraRawWidth * res.height)) {
                        // 高度比较多，则调整高度
                        mCameraRawRegionWidth = mCameraRawWidth;
                        // Example: raw 720x1280 and target 368x640 give 720*640/368 = 1252, then
                        // 1252 after rounding down to even.
                        mCameraRawRegionHeight = mCameraRawRegionWidth * res.height / res.width;
                        // 按2对齐
                        mCameraRawRegionHeight = mCameraRawRegionHeight / 2 * 2;
                    } else {
                        // 宽度比较多，则调整宽度
                        mCameraRawRegionHeight = mCameraRawHeight;
                        // Integer division truncates first. The division by 2 then times 2 rounds
                        // the result down to an even number.
                        mCameraRawRegionWidth = mCameraRawRegionHeight * res.width / res.height;
                        mCameraRawRegionWidth = mCameraRawRegionWidth / 2 * 2;
                    }
                }
                // to keep aspect-ratio
                mEncodePictWidth = res.width;
                // Keep the preferred encode aspect ratio within the returned size. Example: res
                // 368x640 and prefer 360x640 give height 368*640/360 = 654, which is over 640, so
                // height becomes 640 and width 640*360/640 = 360.
                mEncodePictHeight = mEncodePictWidth * mPreferEncodeHeight
                        / mPreferEncodeWidth;
                if (mEncodePictHeight > res.height) {
                    mEncodePictHeight = res.height;
                    mEncodePictWidth = mEncodePictHeight * mPreferEncodeWidth
                            / mPreferEncodeHeight;
                }
                // Sizes were swapped into portrait order at the top of this method. Swap the
                // result, the raw size and the region back, so callers see the camera's native
                // orientation.
                if (!portrait) {
                    // swap
                    int width = res.width;
                    res.width = res.height;
                    res.height = width;
                    width = mCameraRawWidth;
                    mCameraRawWidth = mCameraRawHeight;
                    mCameraRawHeight = width;
                    width = mCameraRawRegionWidth;
                    mCameraRawRegionWidth = mCameraRawRegionHeight;
                    mCameraRawRegionHeight = width;
                }
                Logger.i("YYVideo", "preview size:" + res.width + "x" + res.height);
                return res;
            }
        }
    }

    public static class DummyFocusCallback implements Camera.AutoFocusCallback {
        private DummyFocusCallback() {}

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.d("YYVideo", "auto focus done:" + success);
        }
    }

    public int mMinCaptureWidth = 0;
    private int mCameraRawWidth = 0, mCameraRawHeight = 0;

    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;

    private boolean portrait = false;

    public static class InvalidCameraIndexException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public class BackgroundData {
        public boolean updated = false;
        public byte[] rgbaBuf;
        public int width, height;
    }

    public interface OnVideoStatusListener {
        public void onVideoStatusChange(int result_status, long peer_id, long channel_id, short encoder);
        public void onVideoStatusChange(int result_status, long peer_id, long channel_id);
        public void onVideoStatusChange(int result_status, List<IPInfo> remote_ip_info, long peer_id, long channel_id, byte[] data, int data_len, int bitrate);
        public void onVideoStatusChange(int result_status, long[] arrayOfLong);
        public void onVideoStatusChange(int result_status, long temp_id);
        public void onVideoStatusChange(int result_status);
    }

    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int rotation, int size, int format, int width, int height, long nTimeStamp);
    }

    public interface IMediaSideCallback {
        void onRecvMediaSideInfo(long channelId, ByteBuffer data, int size);
    }


}
