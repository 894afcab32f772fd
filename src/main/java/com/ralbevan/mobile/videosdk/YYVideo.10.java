package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.log.Logger;
import sdk.internal.core.media.VideoNativeBridge;

public class YYVideo extends YYVideoInterface {

    public static class InvalidCameraIndexException extends Exception {

        private static final long serialVersionUID = 1L;
    }

    private final Object mLightLock = new byte[0];

    private AestronOrientation mUserSetVideoCaptureOrientation = null;
    private int mUserSetVideoCaptureOrientationType = -1;
    // three resolutions need to be set for camera: the first specifies the
    // camera sensor region to capture image data from; the second specifies the
    // resolution of the captured image data; the third specifies the future
    // resolution of encoded image data
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    public int mMaxCaptureFrameRate = 0;

    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public int mEncodeWidth = 320;
    public int mEncodeHeight = 180;
    public boolean mCameraSupportTorch = false;

    private boolean portrait = false, upsideDown = false;
    boolean mFrontCamera = false;
    Context mContext = null;
    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;

    boolean isCamera2Supported = detectCamera2Support();
    volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();

    private OnVideoStatusListener mVideoStatusListener = null;
    private int mCameraIndex = 0;

    private ICameraCtrl mCameraCtrl;
    public SurfaceTexture mSurfaceTexture;
    private GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;

    public boolean mCanEnableFaceBeauty;
    private boolean mUseAutoExposure;
    private volatile boolean mIsVideoMuted;
    private int mFramesChecked = 0;
    private boolean mCameraGranted = false;

    private Yuv420pFrameProcessor mYuv420pFrameProcessor;
    private RenderData glRenderData, glRenderDataToShow;
    public ReentrantLock imageDataLock;

    CountDownLatch mCameraOpenLatch;

    private volatile FrameInfo frameToBeProcessed;

    public final Lock beautifyInputLock;

    public BeautifyThread[] beautifyThreads;

    public boolean mCameraSupportsFocusArea = false;
    public boolean mCameraSupportsMeteringArea = false;
    public boolean mCameraSupportsVideoContinuousFocus = false;
    public boolean mCameraSupportsAutoFocus = false;
    public Matrix transformMatrix;
    public int mSensorWidth;
    public int mSensorHeight;

    public interface ICameraCtrl {

        public boolean openCamera();

        public boolean openCamera(int nIndex, int width, int height) throws InvalidCameraIndexException;

        public boolean switchCamera(int nIndex);

        public void resumeCapture();

        public void pauseCapture();

        public void safeReleaseCamera();
    }

    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {

        private AutoFocusTask mAutoFocusTask = new AutoFocusTask();

        @Override
        public boolean openCamera() {
            try {
                return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
            } catch (InvalidCameraIndexException e) {
                Logger.e("YYVideo",
                        "failed to open camera:\t" + mCameraIndex,
                        e
                );
                // The fallback to the back camera happens only once. If the back camera itself
                // failed, the retry would fail the same way, so false is returned at once.
                if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return false;
                }
                // mCameraIndex is changed before the retry so the retry opens the back camera and
                // its log line shows the index that was tried.
                mCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
                try {
                    return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
                } catch (InvalidCameraIndexException e1) {
                    Logger.e("YYVideo",
                            "failed to open camera:\t" + mCameraIndex,
                            e1
                    );
                }
            }
            return false;
        }

        private void openCamera(int cameraId) {
            // Already on the camera handler thread: open inline. Posting and then waiting on the
            // latch from this thread would block until the timeout, because the posted task could
            // never run.
            if (Looper.myLooper() == mHandlerThread.getLooper()) {
                try {
                    mCamera = isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraId) : CameraImpl.openCamera(cameraId);
                } catch (Exception e) {
                    Logger.e(
                            "YYVideo",
                            "error when open camera " + cameraId,
                            e
                    );
                    mCamera = null;
                }
            } else {
                // A fresh latch is made for every open. The posted runnable counts it down on both
                // success and failure, so the waiter is woken in either case.
                mCameraOpenLatch = new CountDownLatch(1);
                boolean isPosted = mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mCamera = isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraId) : CameraImpl.openCamera(cameraId);
                        } catch (Exception e) {
                            Logger.e(
                                    "YYVideo",
                                    "error when open camera " + cameraId,
                                    e
                            );
                            mCamera = null;
                        }
                        mCameraOpenLatch.countDown();
                    }
                });
                if (isPosted) {
                    try {
                        // Waits at most 4 seconds for the handler thread to open the camera. On
                        // timeout the release is posted to that same thread, so it runs after the
                        // pending open and never races it.
                        if (!mCameraOpenLatch.await(4, TimeUnit.SECONDS)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCameraCtrl.safeReleaseCamera();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        mCamera = null;
                        Logger.e(
                                "YYVideo",
                                "error when openning camera",
                                e
                        );
                    }
                } else {
                    mCamera = null;
                }
            }
        }

        private boolean doWithOrientation() {
            mFrontCamera = mCamera.isFacingFront();
            Logger.i("YYVideo", "mFrontCamera:\t" + mFrontCamera);
            int rotation = 0;
            try {
                Context context = mContext;
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                rotation = wm.getDefaultDisplay().getRotation();
            } catch (Exception e) {
                Logger.e("YYVideo", "failed to get default display rotation", e);
            }

            // get cell phone display rotation
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            int orientation = mCamera.getOrientation();
            // -1 means the orientation could not be read. The camera is released and status 5007
            // is reported, so callers never receive an open camera with an unknown rotation.
            if (orientation == -1) {
                Logger.w("YYVideo", "failed to get camera orientation");
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                if (mVideoStatusListener != null)
                    mVideoStatusListener.onVideoStatusChange(5007);
                return false;
            }
            Logger.i("YYVideo", "preview camera Orientation " + orientation);
            int result;
            // Front camera example: sensor orientation 270 and display rotation 90 give (270 + 90)
            // % 360 = 0.
            if (mFrontCamera) {// compensate the mirror
                result = (orientation + degrees) % 360;
            } else {// 后置摄像头
                // Back camera example: sensor orientation 90 and display rotation 270 give (90 -
                // 270 + 360) % 360 = 180. Adding 360 keeps the operand non-negative before the
                // modulo.
                result = (orientation - degrees + 360) % 360;
            }
            AestronOrientation videoCaptureOrientation = null;
            int orientationType = -1;
            // Both user-set fields are read under the same lock, so the orientation and its type
            // come from one consistent update.
            synchronized (mLightLock) {
                videoCaptureOrientation = mUserSetVideoCaptureOrientation;
                orientationType = mUserSetVideoCaptureOrientationType;
            }
            // a user-set capture orientation replaces the display rotation
            if (videoCaptureOrientation != null) {
                if (mFrontCamera) {// compensate the mirror
                    // ordinal() * 90 treats the enum constants as rotations of 0, 90, 180 and 270
                    // degrees in declaration order. Reordering the constants would change the
                    // rotation.
                    result = (orientation + videoCaptureOrientation.ordinal() * 90) % 360;
                } else {
                    result = (orientation - videoCaptureOrientation.ordinal() * 90 + 360) % 360;
                }
                if (orientationType > 0) {
                    setConfigResolutionType(orientationType);
                }
            }
            // configured orientation override: 0-3 front camera, 4-7 back camera
            if (!mFrontCamera) {
                // Example: a value of 6 on the back camera forces a result of (6 - 4) * 90 = 180.
                // Values outside the range for the current facing leave the result unchanged.
                if (SdkEnvironment.CONFIG.forcedCameraOrientation >= 4 && SdkEnvironment.CONFIG.forcedCameraOrientation <= 7) {
                    result = (SdkEnvironment.CONFIG.forcedCameraOrientation - 4) * 90;
                }
            } else {
                if (SdkEnvironment.CONFIG.forcedCameraOrientation >= 0 && SdkEnvironment.CONFIG.forcedCameraOrientation <= 3) {
                    result = SdkEnvironment.CONFIG.forcedCameraOrientation * 90;
                }
            }
            // determine the orientation
            if (result == 0) {
                portrait = true;
                upsideDown = false;
            } else if (result == 90) {
                portrait = false;
                upsideDown = false;
            } else if (result == 180) {
                portrait = true;
                upsideDown = true;
            } else if (result == 270) {
                portrait = false;
                upsideDown = true;
            }

            if (mFrontCamera) {
                // the mirrored front camera rotates the other way
                result = (360 - result) % 360;
            }
            // The matrix rotates first and then mirrors horizontally for the front camera, so the
            // preview matches a mirror.
            transformMatrix = new Matrix();
            transformMatrix.setRotate(result);
            transformMatrix.postScale(mFrontCamera ? -1 : 1, 1);
            return true;
        }

        private void doWithPreviewSize(int preferWidth, int preferHeight) {
            // set preview size and make any resize, rotate or
            // reformatting changed here
            MyOptimalViewSizeSelector selector = new MyOptimalViewSizeSelector();
            ICamera.ViewSize actuallySize = mCamera.getOptimalPreviewSize(selector);
            if (actuallySize != null) {
                Logger.i("YYVideo", "actuallySize,w:\t" + actuallySize.width + "\th:\t" + actuallySize.height);
                Logger.i("YYVideo", "preferSize,w:\t" + preferWidth + "\th:\t" + preferHeight);
                // capture size changed
                if (mCaptureWidth != actuallySize.width || mCaptureHeight != actuallySize.height) {
                    // The capture size and the buffers sized from it are changed together under
                    // imageDataLock, so readers never pair a new size with an old buffer.
                    imageDataLock.lock();
                    try {
                        mCaptureWidth = actuallySize.width;
                        mCaptureHeight = actuallySize.height;

                        // 921600 = 1280 * 720. Only larger captures get new buffers here; smaller
                        // ones keep the existing buffers.
                        if (mCaptureWidth * mCaptureHeight > 921600) {
                            glRenderData = new RenderData();
                            // NV21/YUV420 takes 1.5 bytes per pixel. For example, 1920 x 1080
                            // needs 3110400 bytes: the Y plane is width * height and the chroma is
                            // half that.
                            glRenderData.imageYuvData = ByteBuffer.allocateDirect(mCaptureWidth * mCaptureHeight * 3 / 2);
                            // The chroma bytes, starting at offset width * height, are filled with
                            // -128 (0x80, neutral chroma), so unwritten areas show as grey rather
                            // than green.
                            YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte) -128, mCaptureWidth * mCaptureHeight, mCaptureWidth * mCaptureHeight / 2);
                            glRenderDataToShow.imageYuvData = ByteBuffer.allocateDirect(mCaptureWidth * mCaptureHeight * 3 / 2);
                        }
                        if (mShowViewGles20Render != null) {
                            mShowViewGles20Render.updateDisplay();
                        }
                        if (mRender != null) {
                            mRender.updateDisplay();
                        }
                    } finally {
                        imageDataLock.unlock();
                    }
                }
                // setCaptureSize() runs after the capture size is updated, because
                // configPreviewSize uses the raw sizes it derives.
                setCaptureSize();
                mCanEnableFaceBeauty = isFaceBeautifyUsableInternal(mCaptureWidth, mCaptureHeight);
                mCamera.configPreviewSize(mCameraRawWidth, mCameraRawHeight, mMaxCaptureFrameRate);
                Log.e("sdkfps", String.format("camera %d %d", mCaptureWidth, mCaptureHeight));
            } else {
                // Throws instead of returning, so the RuntimeException handler in openCamera(int,
                // int, int) releases the camera and reports 5007.
                throw new RuntimeException("getOptimalPreviewSize failed");
            }
        }

        private void doWithPreviewFormat() {
            if (!isCamera2Supported) {
                // preview data in NV21, the standard format in Android
                mCamera.configPreviewFormat(ImageFormat.NV21);
                Logger.i("YYVideo", "preview format: nv21");
            } else {
                // for camera2, use ImageFormat.YUV_420_888
                mCamera.configPreviewFormat(ImageFormat.YUV_420_888);
                Logger.i("YYVideo", "preview format: YUV_420_888");
            }
        }

        private boolean doWithFocusAndMetering() {
            boolean manuallyLineFocusNeeded = false;
            if (mCamera.isFocusSupported()) {
                mCameraSupportsAutoFocus = mCamera.isAutoFocusSupported();
                mCameraSupportsVideoContinuousFocus = mCamera.isVideoContinuousFocusSupported();
                // Continuous video focus is used unless the config prefers auto focus. Auto focus
                // mode may need focus started by hand, which is reported through the return value.
                if (SdkEnvironment.CONFIG.preferAutoFocus == false && mCameraSupportsVideoContinuousFocus) {
                    mCamera.configFocusModeVideoContinuous();
                } else if (mCameraSupportsAutoFocus) {
                    mCamera.configFocusModeAuto();
                    manuallyLineFocusNeeded = true;
                }
            } else {
                mCameraSupportsAutoFocus = false;
                mCameraSupportsVideoContinuousFocus = false;
            }
            if (Build.VERSION.SDK_INT >= 14) {
                mCameraSupportsFocusArea = mCamera.isFocusAreaSupported();
                mCameraSupportsMeteringArea = mCamera.isMeteringAreaSupported();
            } else {
                mCameraSupportsFocusArea = false;
            }
            return manuallyLineFocusNeeded;
        }

        private boolean doWithTorch() {
            if (mCamera.isFlashSupported()) {
                if (mCamera.isFlashModeTorchSupported()) {
                    return true;
                }
            }
            return false;
        }

        private void doWithAntibanding() {
            if (SdkEnvironment.CONFIG.enableAutoAntibanding) {
                if (mCamera.isAntibandingsSupported()) {
                    if (mCamera.isAntibandingAutoSupported()) {
                        mCamera.configAntibandingAuto();
                    }
                }
            }
        }

        private void doWithPreviewFrameRate() {
        }

        /**
         * Holds cameraLock for the whole open so the error callback, which takes the same lock,
         * cannot release the camera partway through setup. Returns false when the camera cannot be
         * opened or configured. Throws InvalidCameraIndexException only when the preview fails to
         * start, and releases the camera before either outcome.
         */
        @Override
        public boolean openCamera(int nIndex, int preferWidth, int preferHeight) throws InvalidCameraIndexException {
            // Per-open counters are reset before the lock is taken, so each open starts counting
            // frames afresh.
            mFramesChecked = 0;
            mCameraGranted = false;
            cameraLock.lock();
            try {
                openCamera(nIndex);
                if (mCamera == null) {
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener
                                .onVideoStatusChange(5007);
                    }
                    return false;
                }
                // Sensor dimensions are read only on the camera2 path; otherwise they keep their
                // earlier values.
                if (isCamera2Supported) {
                    mSensorWidth = mCamera.getSensorWidth();
                    mSensorHeight = mCamera.getSensorHeight();
                }
                if (!doWithOrientation()) {
                    return false;
                }
                boolean manuallyAutoFocusNeeded = false;
                try {
                    mCamera.setErrorCallback(new ICamera.ErrorCallback() {
                        @Override
                        public void onError() {
                            // Runs on the camera's error path. It takes cameraLock so the release
                            // cannot interleave with an open or configure that is still in
                            // progress.
                            cameraLock.lock();
                            try {
                                if (mCamera != null) {
                                    mCamera.release();
                                    mCamera = null;
                                }
                                if (mVideoStatusListener != null) {
                                    mVideoStatusListener
                                            .onVideoStatusChange(5007);
                                }
                            } finally {
                                cameraLock.unlock();
                            }
                        }
                    });
                    // The order matters: the preview size must be set before the surface and
                    // format are attached, and applyConfigs() must come last so every setting
                    // above is committed at once.
                    initZoom();
                    doWithPreviewSize(preferWidth, preferHeight);
                    mCamera.setSurfaceTexture(mSurfaceTexture);
                    Logger.i("YYVideo", "build fingerprint:" + Build.FINGERPRINT);
                    doWithPreviewFormat();
                    manuallyAutoFocusNeeded = doWithFocusAndMetering();
                    mCameraSupportTorch = doWithTorch();
                    doWithAntibanding();
                    doWithPreviewFrameRate();
                    // The camera shares cameraLock with this class, so frame delivery is
                    // serialized against open and release.
                    mCamera.setLock(cameraLock);
                    mCamera.setFrameProcessor(mYuv420pFrameProcessor);
                    mCamera.applyConfigs();
                    Logger.i("YYVideo", "openCamera: mCameraRawWidth " + mCameraRawWidth + " mCameraRawHeight " + mCameraRawHeight +
                            "\n mCameraRawRegionWidth " + mCameraRawRegionWidth + " mCameraRawRegionHeight " + mCameraRawRegionHeight +
                            "\n mCaptureWidth " + mCaptureWidth + " mCaptureHeight " + mCaptureHeight +
                            "\n mEncodeWidth " + mEncodeWidth + " mEncodeHeight " + mEncodeHeight +
                            "\n mPreferEncodeWidth " + mPreferEncodeWidth + " mPreferEncodeHeight " + mPreferEncodeHeight
                    );
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener
                                .onVideoStatusChange(5006);
                    }
                    Logger.i("YYVideo", "set camera parameters successfully");
                } catch (RuntimeException ex) {
                    Logger.e("YYVideo",
                            "invalid camera parameters to set", ex
                    );
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener
                                .onVideoStatusChange(5007);
                    }
                    return false;
                }
                try {
                    if (mShowViewGles20Render != null) {
                        mShowViewGles20Render.updateVertexBuffer();
                    }
                    if (mRender != null) {
                        mRender.updateVertexBuffer();
                    }
                    // Auto exposure depends on face detection, so it is turned off for good on
                    // cameras that lack it.
                    if (mUseAutoExposure) {
                        if (!mCamera.isFaceDetectionSupported()) {
                            mUseAutoExposure = false;
                        }
                    }
                    mCamera.startPreview();
                    if (manuallyAutoFocusNeeded) {
                        if (mCamera.isManuallyStartAutoFocusNeeded()) {
                            mAutoFocusTask.start();
                        }
                    }
                    // drop any pending frame under the input lock
                    beautifyInputLock.lock();
                    try {
                        frameToBeProcessed.clear();
                    } finally {
                        beautifyInputLock.unlock();
                    }
                    // start beautify threads before initEffectRender()
                    for (int i = 0; i < 2; ++i) {
                        beautifyThreads[i] = new BeautifyThread();
                        beautifyThreads[i].id = i;
                        beautifyThreads[i].start();
                        beautifyThreads[i].setName("Beautify " + i);
                    }
                    if (initEffectRender()) {
                        Logger.i("YYVideo", "EffectRender inited.");
                    }
                    Logger.i("YYVideo", "start camera preview successfully");
                } catch (Exception ex) {
                    Logger.e("YYVideo", "camera start preview failed", ex);
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener
                                .onVideoStatusChange(5007);
                    }
                    // A failure to start the preview is reported as InvalidCameraIndexException,
                    // which makes the no-argument openCamera() retry with the back camera.
                    throw new InvalidCameraIndexException();
                }
                // The index is stored only after a full success, so a failed open keeps the
                // previous index.
                mCameraIndex = nIndex;
                // The low-quality monitor starts only while video is not muted.
                if (!mIsVideoMuted) {
                    VideoNativeBridge.instance.yyvideo_startLowQualityMonitor();
                }
            } finally {
                cameraLock.unlock();
            }
            return true;
        }
    }
}
