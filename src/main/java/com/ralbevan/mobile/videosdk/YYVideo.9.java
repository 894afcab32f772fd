package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.SystemClock;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sdk.video.base.callback.FaceNumCallback;
import sdk.video.base.jni.JniProxyHolder;
import app.log.Logger;

/**
 * Camera capture front end: it scales, rotates, mirrors and beautifies each preview frame, then
 * hands it either to the effect renderer or to the beautify threads.
 */
public class YYVideo extends YYVideoInterface {
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95F;
    public int mMinCaptureWidth = 0;
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;

    private boolean portrait = false;//是否竖屏模式
    private boolean upsideDown = false;//是否倒置180度

    boolean mFrontCamera = false;//是否前置摄像头
    private boolean mFrontCameraMirrorImage = false;
    public byte[] cameraBufData = null;
    volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    private OnVideoStatusListener mVideoStatusListener = null;
    private IVideoFrameObserver mVideoFrameObserver = null;

    private int mCameraIndex = 0;
    private final ICameraCtrl mDefaultCaptureCtrl;
    private ICameraCtrl mCameraCtrl;

    private boolean mUseAutoExposure;
    private int mFramesChecked;
    private boolean mCameraGranted;

    public boolean mEnableFaceBeauty;
    private int mSmoothStrength;


    private final EffectRender mEffectRender;

    private boolean mEnableDumpFpsForDebug;

    private ICamera.FrameProcessor mYuv420pEmptyFrameProcessor;
    private boolean mPreviewDrawnNotify;

    private volatile FrameInfo frameToBeProcessed;
    private volatile FrameInfo frameToBeRendered;
    public final Lock effectRenderLock;
    public final Lock beautifyInputLock;
    public final Condition beautifyInput;
    public BeautifyThread[] beautifyThreads;

    public Matrix mMatrix;
    private AtomicInteger mBlackFrameCounter;
    private AtomicInteger mOtherFrameCounter;
    public FaceNumCallback getFaceNumResultCB;
    private boolean getFaceNumFlag;

    public class Yuv420pFrameProcessor implements ICamera.FrameProcessor {
        private boolean firstNormalImageArrived = false;
        private int frameCounter = 0 + 1;
        private long mThisPreviewTimeStamp = 0;
        private byte[] mTransformedData = null;
        private FPSPrinter mFpsPrinter = null;
        private boolean lastFrameIsRender = false;

        public Yuv420pFrameProcessor() {
            if (mEnableDumpFpsForDebug) {
                mFpsPrinter = FPSPrinterFactory.getFpsPrinterByTag("pre");
                FPSPrinterFactory.getFpsPrinterByTag("ren");
            }
        }

        @Override
        public void onEmptyFrame() {
            Logger.info("YYVideo", "empty preview frame data");
            // While mMinCaptureWidth is not Integer.MAX_VALUE, an empty frame records the current
            // short side as the minimum width and reopens the camera. Once it is MAX_VALUE, status
            // 5007 is reported instead.
            if (mMinCaptureWidth != Integer.MAX_VALUE) {
                mMinCaptureWidth = portrait ? mCaptureWidth : mCaptureHeight;
                mCameraCtrl.safeReleaseCamera();
                mCameraCtrl.openCamera();
            } else if (mVideoStatusListener != null) {
                mVideoStatusListener.onVideoStatusChange(5007);
            }
        }

        @Override
        public byte[] getCameraBufData() {
            // A 4:2:0 frame needs width * height * 3 / 2 bytes, e.g. 640x480 gives 460800. The
            // buffer is reallocated only when it is too small, so a larger buffer is kept and
            // reused.
            if (cameraBufData == null
                    || cameraBufData.length < mCameraRawHeight * mCameraRawWidth * 3 / 2) {
                cameraBufData = new byte[mCameraRawHeight * mCameraRawWidth * 3 / 2];
                Logger.info("BEAUTIFY", "INIT BUFFER");
            }
            return cameraBufData;
        }

        @Override
        public void setCameraBufData(byte[] data) {
            cameraBufData = data;
        }

        private void updateFrameInfo(FrameInfo frame, long timeStamp, int width, int height, boolean isMirrored, boolean hasTouched) {
            // The filled capture buffer is swapped into the frame, and the frame's previous buffer
            // becomes the next capture buffer, so no pixels are copied. Callers must hold the lock
            // that guards this frame.
            byte[] t = cameraBufData;
            cameraBufData = frame.data;
            frame.data = t;

            frame.timestampPass2Encoder = timeStamp;
            frame.frameCounter = frameCounter;
            frame.isNew = true;
            frame.width = width;
            frame.height = height;

            frame.encWidthForShow = mEncodePictWidth;
            frame.encHeightForShow = mEncodePictHeight;

            frame.needMirror = isMirrored;
            frame.needSmoothTouched = hasTouched;
        }

        @Override
        public void onNonemptyFrame(byte[] nv21) {
            if (mEnableDumpFpsForDebug) {
                mFpsPrinter.printFps();
            }
            //检测摄像头权限
            if (mFramesChecked < 10) {
                for (int index = 0; index < cameraBufData.length; index++) {
                    if (!mCameraGranted) {
                        if (cameraBufData[index] != 0) {
                            mCameraGranted = true;
                            mFramesChecked = 10;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                mFramesChecked++;
                // Status 5007 fires only once, after exactly 10 frames that were entirely zero.
                if (mFramesChecked == 10 && !mCameraGranted
                        && mVideoStatusListener != null) {
                    mVideoStatusListener.onVideoStatusChange(5007);
                }
            }
            // scale the raw camera frame to the capture size
            if (mCameraRawWidth != mCaptureWidth
                    || mCameraRawHeight != mCaptureHeight) {

                if (mTransformedData == null
                        || mTransformedData.length < mCaptureWidth * mCaptureHeight * 3 / 2) {
                    mTransformedData = new byte[mCaptureWidth * mCaptureHeight * 3 / 2];
                }
                VideoTransform.scale(cameraBufData, mCameraRawWidth, mCameraRawHeight, mCameraRawRegionWidth,
                        mCameraRawRegionHeight, mTransformedData, mCaptureWidth, mCaptureHeight);
                // The scaled frame becomes cameraBufData and the raw buffer is kept as scratch
                // space. From here on the frame is mCaptureWidth x mCaptureHeight.
                byte[] tmp = mTransformedData;
                mTransformedData = cameraBufData;
                cameraBufData = tmp;
            }
            writeYuv(nv21, " scale-1 " + (mCamera == null ? 0 : mCamera.getCaptureFrameNum()) + ".yuv");

            cameraLock.lock();
            try {
                // If the default controller's camera has already been released, late frames are
                // dropped under the lock.
                if (mCameraCtrl == mDefaultCaptureCtrl && mCamera == null) {
                    return;
                }
                mThisPreviewTimeStamp = JniProxyHolder.INSTANCE.yyvideo_get_millisecond_timestamp();
                JniProxyHolder.INSTANCE.yyvideo_incCameraFrameCount();
                // frameCounter starts at 1 and stops at 11. The preview-drawn flag is set only on
                // the very first counted frame.
                if (frameCounter <= 10) {
                    if (1 == frameCounter) {
                        mPreviewDrawnNotify = true;
                    }
                    ++frameCounter;
                }
                // Until the first real image arrives, frames are skipped in two cases: Y all 0
                // with chroma all -128 (black), or chroma all 0 (gray). Custom capture modes
                // bypass this wait.
                if (!firstNormalImageArrived) {
                    boolean bIsBlackImage = true;
                    for (int i = 0; i < mCaptureHeight * mCaptureWidth; ++i) {
                        if (cameraBufData[i] != 0) {
                            bIsBlackImage = false;
                            break;
                        }
                    }
                    if (bIsBlackImage) {
                        for (int i = mCaptureHeight * mCaptureWidth; i < cameraBufData.length; ++i) {
                            if (cameraBufData[i] != -128) {
                                bIsBlackImage = false;
                                break;
                            }
                        }
                    }
                    boolean bDefaultGray = true;
                    for (int i = mCaptureHeight * mCaptureWidth; i < cameraBufData.length; ++i) {
                        if (cameraBufData[i] != 0) {
                            bDefaultGray = false;
                            break;
                        }
                    }
                    if (isDeprecatedCustomCapture() || isNewCustomCaptureEnable() || !(bIsBlackImage || bDefaultGray)) {
                        firstNormalImageArrived = true;
                    } else {
                        return;
                    }
                }
                // These dimensions track the frame as it is transformed, because rotation below
                // swaps them.
                int newWidth = mCaptureWidth;
                int newHeight = mCaptureHeight;
                boolean isBlackFrame = AutoToucherWrapper.IsBlackFrame(cameraBufData, newWidth, newHeight,
                        BLACK_LEVEL, BLACK_RATIO);
                if (isBlackFrame) {
                    mBlackFrameCounter.incrementAndGet();
                } else {
                    mOtherFrameCounter.incrementAndGet();
                }

                if (portrait) {
                    if (upsideDown) {
                        VideoTransform.upsideDownYv12(cameraBufData, newWidth, newHeight);
                    }
                } else {
                    if (mTransformedData == null
                            || mTransformedData.length < newWidth * newHeight * 3 / 2) {
                        mTransformedData = new byte[newWidth * newHeight * 3 / 2];
                    }
                    if (upsideDown) {
                        AutoToucherWrapper.bigo_rotate270(mTransformedData,
                                cameraBufData, newWidth, newHeight);
                    } else {
                        AutoToucherWrapper.bigo_rotate90(mTransformedData,
                                cameraBufData, newWidth, newHeight);
                    }
                    byte[] tmp = mTransformedData;
                    mTransformedData = cameraBufData;
                    cameraBufData = tmp;
                    // the rotated frame has width and height swapped
                    newWidth = mCaptureHeight;
                    newHeight = mCaptureWidth;
                    // The face count is requested only once per flag set, and only on the
                    // landscape path where the frame is rotated.
                    if (getFaceNumFlag) {
                        getFaceNumResultCB.onFaceNumResult(mEffectRender.getFaceNumNone(newWidth, newHeight, 1, cameraBufData));
                        getFaceNumFlag = false;
                    }
                }
                // The flag is read once so that the CPU mirroring and the flags passed to the
                // renderer below agree, even if the field changes meanwhile.
                final boolean mirrorImage = mFrontCameraMirrorImage;
                if (mFrontCamera && mirrorImage) {
                    VideoTransform.convertMirroredImageYv12(cameraBufData, newWidth, newHeight);
                }
                if (mVideoFrameObserver != null) {
                    mVideoFrameObserver.onCaptureVideoFrame(cameraBufData, 0, newWidth, newHeight, cameraBufData.length, 0, SystemClock.elapsedRealtime());
                }
                final boolean effectRenderWorking = mEffectRender.isEffectRenderWorking();
                // renderChanged is true only on the first frame after switching between the
                // effect-render path and the beautify-thread path.
                final boolean renderChanged = (lastFrameIsRender != effectRenderWorking);
                lastFrameIsRender = effectRenderWorking;
                if (lastFrameIsRender) {
                    // On the render path the smoothing is applied here on the CPU. On the beautify
                    // path it is only flagged for the threads to apply.
                    if (mEnableFaceBeauty && mSmoothStrength != 0) {
                        AutoToucherWrapper.bigo_touchimageWithStrength(cameraBufData, newWidth, newHeight, 2, mSmoothStrength);
                    }
                    effectRenderLock.lock();
                    try {
                        updateFrameInfo(frameToBeRendered, mThisPreviewTimeStamp, newWidth, newHeight, mirrorImage, false);
                        frameToBeRendered.changeRenderAndCpu = renderChanged;
                    } finally {
                        effectRenderLock.unlock();
                    }
                    // The renderer mirrors only when the front camera image was not already
                    // mirrored on the CPU, so the image is never flipped twice.
                    mEffectRender.setImageMirrored(mFrontCamera && !mirrorImage);
                    mEffectRender.requestRender();
                } else {
                    beautifyInputLock.lock();
                    try {
                        updateFrameInfo(frameToBeProcessed, mThisPreviewTimeStamp, newWidth, newHeight, mirrorImage,
                                mEnableFaceBeauty && mSmoothStrength != 0);
                        // signal wakes one waiting beautify thread for this frame.
                        beautifyInput.signal();
                    } finally {
                        beautifyInputLock.unlock();
                    }
                }
            } finally {
                cameraLock.unlock();
            }
        }
    }

    public interface ICameraCtrl {
        boolean openCamera();

        boolean openCamera(int index, int w, int h) throws InvalidCameraIndexException;

        void pauseCapture();

        void resumeCapture();

        void safeReleaseCamera();

        boolean switchCamera(int index);
    }

    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {
        public class AutoFocusTask implements Runnable {
            /**
             * Focus is retriggered every 10000 ms while the task is enabled.
             */
            private static final int AUTO_FOCUS_INTERV = 10 * 1000;//10 seconds
            private boolean mEnabled = false;
            private DummyFocusCallback mDummyCallback = new DummyFocusCallback();

            private AutoFocusTask() {
            }

            private void postNext() {
                if (mHandler != null) {
                    mHandler.postDelayed(this, AUTO_FOCUS_INTERV);
                }
            }

            @Override
            public void run() {
                // run re-posts itself only while enabled, so stop ends the cycle even if one run
                // is already queued.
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

        private AutoFocusTask mAutoFocusTask = new AutoFocusTask();

        private CameraCtrl() {
        }

        /**
         * If the index is rejected and is not 0, it falls back to camera 0. When no open attempt
         * returns a value, the method still returns true.
         */
        private boolean switchCamera(int index, int w, int h) {
            Logger.info("YYVideo", "switch cam:" + index + " " + w + " " + h);
            mCameraCtrl.safeReleaseCamera();
            try {
                return mCameraCtrl.openCamera(index, w, h);
            } catch (InvalidCameraIndexException e) {
                if (mCameraIndex != 0) {
                    mCameraIndex = 0;
                    try {
                        return mCameraCtrl.openCamera(mCameraIndex, w, h);
                    } catch (InvalidCameraIndexException e1) {
                    }
                }
            }
            return true;
        }

        private void doSafeReleaseCamera() {
            // The camera is torn down under cameraLock so that onNonemptyFrame never sees a
            // half-released camera.
            cameraLock.lock();

            try {
                JniProxyHolder.INSTANCE.yyvideo_stopLowQualityMonitor();
                mAutoFocusTask.stop();
                if (mCamera != null) {
                    if (mUseAutoExposure) {
                        mCamera.stopFaceDetection();
                    }
                    // The empty processor is installed before stopping preview, so frames
                    // delivered during shutdown do not reach the normal pipeline.
                    mCamera.setFrameProcessor(mYuv420pEmptyFrameProcessor);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (Exception e) {
                Logger.warn("YYVideo", "release camera throws exception", e);
                // After a failure partway through teardown, release is still attempted so the
                // field does not keep a dead camera.
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
            } finally {
                // These fields are reset whether or not teardown succeeded.
                mFrontCamera = false;
                mMatrix = null;
                cameraLock.unlock();
            }
            // The beautify threads are stopped outside cameraLock, so a thread blocked on that
            // lock can finish before the join below.
            if (beautifyThreads[0] != null) {

                beautifyInputLock.lock();
                try {
                    frameToBeProcessed.endSignal = true;
                    // isNew is set so that the waiting threads treat the end signal as new input
                    // and wake up.
                    frameToBeProcessed.isNew = true;
                    beautifyInput.signalAll();
                } finally {
                    beautifyInputLock.unlock();
                }
                Logger.info("BEAUTIFY", "end signal put");
                // Two threads are joined, at indexes 0 and 1. Each slot is cleared even if its
                // join throws.
                for (int i = 0; i < 2; ++i) {
                    try {
                        beautifyThreads[i].join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    beautifyThreads[i] = null;
                }
                Logger.info("YYVideo", "all threads stopped");
            }

            releaseEffectRender();
        }
    }

    public static class InvalidCameraIndexException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int type, int width, int height, int bufferSize, int rotation, long renderTimeMs);
    }
}
