/*
 * Bridges Android camera capture, a native video engine reached through JniProxyHolder.proxy, and
 * OpenGL ES display views. Camera preview frames land in Yuv420pFrameProcessor. It scales, rotates
 * and mirrors them in cameraBufData, then hands each frame either to the effect render through
 * frameToBeRendered or to two BeautifyThread workers through frameToBeProcessed. The workers
 * smooth and encode in capture order, and for a host they also copy the frame into glRenderData
 * for local preview. Decoded remote frames arrive through mDecodeCallback and fill glRenderData or
 * per-uid entries of renderDataMap; prepareRenderDataListener swaps those pending buffers with the
 * ones the GLES20ImageRender instances draw, all under imageDataLock. Native events reach
 * EventHandler through a Messenger on a HandlerThread that also hosts camera open and release, so
 * bind() must run before any camera, handler or native use, and stopVideo, unbind or
 * unbindForResident tear that state down again.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.ILutEffect;
import com.ralbevan.mobile.videosdk.filter.LutEffect;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import app.beauty.FaceNumCallback;
import app.log.Logger;
import sg.bigo.opensdk.utils.VideoEncoderConfiguration;
import videosdk.core.base.jni.JniProxyHolder;
public class YYVideo extends YYVideoInterface {

	/**
	 * Registered with SdkEnvironment.CONFIG in bind() and removed in stopVideo(). On each config
	 * change, when the configured congestionControlMode is above zero, congestion control is
	 * switched on exactly when the native engine reports a non-zero mode. A configured mode of
	 * zero or below leaves the current setting as it is.
	 */
	public class VideoConfigChangeListener implements SdkEnvironment.Config.ConfigChangeListener {
		@Override
		public void onConfigChanged() {
			if (SdkEnvironment.CONFIG.congestionControlMode > 0) {
				boolean enable = false;
				if (JniProxyHolder.proxy.yyvideo_getCongestionControlMode() != 0) {
					enable = true;
				}
				enableCongestionControl(enable);
			}
		}
	}
    /**
     * Render mode for the single GLSurfaceView show view. prepareRenderDataListener copies it into
     * the render for each frame, and setShowViewRenderMode changes it and refreshes the display.
     */
    public RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
	/**
	 * RGBA background picture with even width and height, built by setBackgroundDisplay and read
	 * by the renders and by snapshot under mBGDataLock. rgbaBuf may be longer than width*height*4,
	 * because a larger buffer is kept and reused for smaller pictures.
	 */
	public class BackgroundData {
		public byte[] rgbaBuf;
		public int width;
		public int height;
		public boolean updated;
		public BackgroundData() {
			updated = false;
		}
	}

	/**
	 * Set at the end of bind() and cleared by unbind(). A second bind() returns early while it is
	 * true, and the native mute, mic and room-list calls are dropped while it is false.
	 */
	private boolean mIsSdkCreated = false;

	/**
	 * When true, each BeautifyThread copies the encoded local frame into glRenderData as preview
	 * data and reports crop and mix info from the encoder, and the renders are told to draw the
	 * preview. getCameraPreviewFrame also returns data only for a host.
	 */
	public boolean mIsHost = false;
	/**
	 * Lower bound on the preview width used by MyOptimalViewSizeSelector. onEmptyFrame raises it
	 * to the current width so the next open must pick a wider size. The selector sets it to
	 * Integer.MAX_VALUE when no size meets the request, which ends those retries.
	 */
	public int mMinCaptureWidth = 0;
    //camera相关
	private int mCameraRawWidth = 0;
	private int mCameraRawHeight = 0;

    // Camera preview regin.
	private int mCameraRawRegionWidth;
	private int mCameraRawRegionHeight;
	/**
	 * Frame-rate cap handed to configPreviewSize. setConfigEncParam stores -1 for no cap, or a
	 * value clamped to 30.
	 */
	public int mMaxCaptureFrameRate = 0;
	/**
	 * Size each camera frame is scaled to before rotation, as returned by the size selector. For a
	 * landscape camera the rotated frame is mCaptureHeight wide and mCaptureWidth high.
	 */
	public int mCaptureWidth = 320;
	public int mCaptureHeight = 240;
    //业务层指定编码分辨率
	public int mPreferEncodeWidth = 320;
	public int mPreferEncodeHeight = 180;
    /**
     * Actual encoder output size, refreshed from the native engine when OP_ENCODE_SIZE_CHANGED
     * (5012) arrives.
     */
    public int mEncodeWidth = 320;
    public int mEncodeHeight = 180;
    /**
     * Picture area inside the capture frame that keeps the preferred aspect ratio. It is attached
     * to every captured frame as encWidthForShow and encHeightForShow. On 5012 it is refreshed
     * from native, with the encode size as fallback.
     */
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;
	public boolean mCameraSupportTorch = false;

    /**
     * cache for most recent render info
     */
    public int mDecodeWidth = 320;
    public int mDecodeHeight = 240;

	/**
	 * Size of the last custom-capture frame sent to the native engine. The -1 start value makes
	 * the first frame count as a size change, so yyvideo_setSize is called before the first
	 * encode.
	 */
	private int mLastCustomWidth = -1;
	private int mLastCustomHeight = -1;
    /**
     * Orientation flag last seen in the stream. setCropInfoOrientation updates it and
     * unbindForResident resets it to NONE.
     */
    public OrientationFlag mOrientationFlag = OrientationFlag.NONE;
	/**
	 * Together with upsideDown, derived in doWithOrientation from the final rotation: 0 gives
	 * portrait, 90 landscape, 180 portrait upside down and 270 landscape upside down. Landscape
	 * frames are rotated by 90 or 270 degrees in onNonemptyFrame, and the size getters swap width
	 * and height for them.
	 */
	private boolean portrait = false;
	private boolean upsideDown = false;
	/**
	 * Facing of the open camera, set in doWithOrientation and cleared when the camera is released.
	 * It drives mirroring of the encoded and rendered frame.
	 */
	boolean mFrontCamera = false;
	/**
	 * When true and the front camera is open, each captured frame is mirrored before it reaches
	 * the observer and the encoder.
	 */
	private boolean mFrontCameraMirrorImage = false;
	/**
	 * Working frame buffer of the capture pipeline. Scaling, rotation and the handoff to FrameInfo
	 * swap arrays instead of copying, so the array this field points to changes from frame to
	 * frame and must not be held by other code.
	 */
	public byte[] cameraBufData = null;

    Context mContext = null;
	/**
	 * Created by bind(). The messenger lets the native side post status messages to EventHandler
	 * on the handler thread, and camera open and release also run on that thread.
	 */
	private Messenger mMessenger = null;
	private HandlerThread mHandlerThread = null;
	Handler mHandler = null;
	/**
	 * Chosen once at construction from the release version. enableCamera2API can turn it off
	 * again, and it can only be true on devices that pass the check. The value is read on each
	 * camera open.
	 */
	boolean isCamera2Supported = detectCamera2Support();
    /**
     * Currently open camera, or null. Open, release and error paths write it under cameraLock, and
     * it is volatile so frame and UI threads see the latest value.
     */
    volatile ICamera mCamera = null;
    /**
     * Guards mCamera and the camera configuration. It is also passed to the camera through
     * setLock, and onNonemptyFrame holds it for most of each frame pass.
     */
    public final ReentrantLock cameraLock = new ReentrantLock();

    /**
     * Receives the OP_ status codes raised here and in EventHandler. Each call site checks it for
     * null first.
     */
    private OnVideoStatusListener mVideoStatusListener = null;

    // 视频帧回调observer
	private IVideoFrameObserver mVideoFrameObserver = null;
	/**
	 * Camera index to open. It is updated after a successful open, and the fallback paths reset it
	 * to 0 or to the back camera.
	 */
	private int mCameraIndex = 0;
    /**
     * Guards creation of the show buffers and the 5012 render refresh. It is shared with every
     * GLES20ImageRender.
     */
    public ReentrantLock renderLock = new ReentrantLock();

    /**
     * Capability flags filled in by doWithFocusAndMetering on each open. The focus callbacks and
     * the metering reset read them.
     */
    public boolean mCameraSupportsFocusArea = false;
    public boolean mCameraSupportsMeteringArea = false;
    public boolean mCameraSupportsVideoContinuousFocus = false;
    public boolean mCameraSupportsAutoFocus = false;

	/**
	 * Preview target handed to the camera in openCamera. Created in bind() and released in
	 * unbind().
	 */
	public SurfaceTexture mSurfaceTexture;

    GLSurfaceView mShowView = null;

    //render相关.

    private GLES20ImageRender mShowViewGles20Render = null;
    public TextureView mTextureView;
    public TextureViewRender mRender;

	/**
	 * Capture orientation set by the caller, guarded by mLightLock. Null means the display
	 * rotation decides the frame orientation in doWithOrientation. The type below is the
	 * orientation-adjusted resolution type, or -1 when none is set.
	 */
	private AestronOrientation mUserSetVideoCaptureOrientation = null;

	private int mUserSetVideoCaptureOrientationType = -1;

	private final Object mLightLock = new byte[0];

    /**
     * Only acts when the orientation changes. It adapts the resolution type to the new
     * orientation, adopts that type's size as the preferred encode size, pauses drawing and posts
     * OP_CAMERA_ORIENTATION_SET. The handler for that message reopens an open camera with the new
     * orientation and then resumes drawing. Needs bind() first, because it posts to mHandler.
     */
    public void setVideoCaptureOrientation(int type,AestronOrientation orientation){
		synchronized (mLightLock) {
			if (mUserSetVideoCaptureOrientation != orientation) {
				mUserSetVideoCaptureOrientation = orientation;
				int resoultionType = getResoultionTypeWidthOrientation(orientation, type);
				mUserSetVideoCaptureOrientationType = resoultionType;
				// width in the high 16 bits, height in the low 16 bits
				int lw = JniProxyHolder.proxy.yyvideo_getConfigResolutionSize(resoultionType);
				// Example: lw = 1280 * 65536 + 720 gives iWidth 1280 and iHeight 720.
				int iWidth = lw >> 16;
				int iHeight = lw & 0x0000ffff;

				Logger.i(TAG, "setVideoCaptureOrientation " + mUserSetVideoCaptureOrientationType + " width " + iWidth + " height " + iHeight);

				// An unknown type yields a non-positive size. The orientation is still stored, but
				// the preferred encode size keeps its old value.
				if (iWidth > 0 && iHeight > 0) {
					mPreferEncodeWidth = iWidth;
					mPreferEncodeHeight = iHeight;
				}
				Logger.i(TAG, "mUserSetVideoCaptureOrientation " + mUserSetVideoCaptureOrientation + " mUserSetVideoCaptureOrientationType " + mUserSetVideoCaptureOrientationType);
				// Decode callbacks drop frames until the handler has reopened the camera and
				// clears this pause.
				setDrawPaused(true);
				mHandler.sendEmptyMessage(OP_CAMERA_ORIENTATION_SET);
			}
		}
	}

	/**
	 * ORIENTATION_90 and ORIENTATION_270 count as landscape. Any other value, including null,
	 * counts as portrait.
	 */
	public  boolean isLandScape(AestronOrientation orientation){
		if(orientation==AestronOrientation.ORIENTATION_90 || orientation == AestronOrientation.ORIENTATION_270){
			return true;
		}
		return false;
	}

	/**
	 * Maps each of the six single-user resolution types to its landscape twin for a landscape
	 * orientation, and back to the portrait type otherwise. A type already in the right form, or
	 * outside those six, is returned unchanged. Example: Resolution_1User_540p with ORIENTATION_90
	 * becomes Resolution_1User_540p_landscape.
	 */
	public int getResoultionTypeWidthOrientation(AestronOrientation orientation, int resoultionType){
		if(isLandScape(orientation)) {
			if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high_landscape.getValue();
			} else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p_landscape.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p_landscape.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std_landscape.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent_landscape.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p_landscape.getValue();
			}
		} else {
			if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high_landscape.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high.getValue();
			} else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p_landscape.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p_landscape.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std_landscape.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent_landscape.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent.getValue();
			}else if (resoultionType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p_landscape.getValue()) {
				resoultionType = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p.getValue();
			}
		}
		return resoultionType;
	}

	private boolean mCustomVideoCaptureEnable = false;
	/**
	 * Turns the newer custom-capture mode on or off. If the deprecated mode is active (mCameraCtrl
	 * is the custom controller), turning it on first switches back to the camera controller, so
	 * the two modes are not on together. With the flag set, BeautifyThread tells the encoder to
	 * skip camera frames.
	 */
	public void setCustomVideoCapture(boolean enable){
		if(enable && isDeprecatedCustomCapture()){
			mCameraCtrl = mDefaultCaptureCtrl;
			Logger.v(TAG, "call setCustomVideoCapture(true) after enableCustomVideoCapture(true)!");
		}
		this.mCustomVideoCaptureEnable = enable;
	}

	/**
	 * Deprecated mode. It swaps in the do-nothing CustomCaptureCtrl so camera open, pause and
	 * switch calls are ignored, or restores the camera controller. Turning it on is refused while
	 * the newer custom-capture flag is set.
	 */
	@Deprecated
	public void enableCustomVideoCapture(boolean enable){
		if(enable && isNewCustomCaptureEnable()){
			Logger.v(TAG, "call enableCustomVideoCapture(ture) after setCustomVideoCapture(true)!");
			return;
		}
		if(enable){
			mCameraCtrl = mCustomCaptureCtrl;
		} else {
			mCameraCtrl = mDefaultCaptureCtrl;
		}
	}

	public void setRenderer(GLSurfaceView.Renderer renderer)
	{
	}

	/**
	 * Crop rectangle of the visible area inside a widthBase by heightBase frame.
	 * setCropInfoOrientation only builds one when every edge lies strictly inside the base.
	 */
	public static class CropInfo {
		public int widthBase;
		public int heightBase;
		public int cropLeft;
		public int cropTop;
		public int cropRight;
		public int cropBottom;

		@Override
		public String toString() {
			return "[" + widthBase + "x" + heightBase + "]" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
		}
	}

    /**
     * After a touch-started focus run finishes, puts the camera back into continuous-video focus
     * when it supports that. A failure is only logged.
     */
    public Camera.AutoFocusCallback mFocusOnTouchCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean arg0, Camera camera) {
            if (mCameraSupportsVideoContinuousFocus) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    camera.setParameters(parameters);
                } catch (Exception ex) {
                    Logger.d("YYVideo", "reset to continuous video focus failed");
                }
            }
        }
    };

    /**
     * Zoom limits set by initZoom. mMaxZoom is the driver's step count, mMaxScale is the
     * user-facing maximum scale plus 0.5, and mZoomRatio is the number of driver steps per unit of
     * scale.
     */
    public final int mMinZoom = 1;            /* minimal zoom  */
    public int mMaxZoom = 1;                  /* maximal zoom  */
    public final float mMinScale = (float) 1.0;  /* minimal scale */
    public float mMaxScale = (float) 1.0;        /* maximal scale */
    public float mZoomRatio = (float) 1.0;
    public float mScale = (float) 1.0;

    /**
     * Clears the metering area under cameraLock. Does nothing when no camera is open or metering
     * areas are not supported.
     */
    public Runnable mResetMeteringAreaTask = new Runnable() {
        @Override
        public void run() {
            try {
                cameraLock.lock();
                if (mCamera != null && mCameraSupportsMeteringArea) {
                    mCamera.resetMeteringArea();
                }
            } catch (Exception ex) {
                Logger.e("YYVideo", "reset metering area failed", ex);
            } finally {
                cameraLock.unlock();
            }
        }
    };

    /**
     * Touch handling is delegated to CameraTouchListener, which receives this instance; onTouch
     * forwards to it.
     */
    public View.OnTouchListener mOnTouchListener = new CameraTouchListener(this);

    /**
     * Picks an RGB888 config for OpenGL ES 2 views in two passes. The first eglChooseConfig call
     * only counts matches and the second fetches them; the first config with exactly 8 bits of
     * red, green and blue is returned. Throws IllegalArgumentException when a call fails or
     * nothing matches, and returns null when no match has exactly 8-bit channels.
     */
    public GLSurfaceView.EGLConfigChooser mEglConfigChooser = new GLSurfaceView.EGLConfigChooser() {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // RGB888 config without alpha, depth or stencil, usable with OpenGL ES 2
            int[] attributes = new int[]{
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

            int[] result = new int[1];
            boolean flag = egl.eglChooseConfig(display, attributes, null, 0,
                    result);
            if (flag == false)
                throw new IllegalArgumentException("eglChooseConfig failed");

            int numConfigs = result[0];

            if (numConfigs <= 0)
                throw new IllegalArgumentException(
                        "No configs match configSpec");

            EGLConfig[] savedConfigs = new EGLConfig[numConfigs];
            flag = egl.eglChooseConfig(display, attributes, savedConfigs,
                    numConfigs, result);
            if (flag == false)
                throw new IllegalArgumentException("eglChooseConfig#2 failed");

            int[] value = new int[1];
            for (int i = 0; i < numConfigs; i++) {
                EGLConfig config = savedConfigs[i];
                int r, g, b;
                r = g = b = 0;

                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE,
                        value)) {
                    r = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config,
                        EGL10.EGL_GREEN_SIZE, value)) {
                    g = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE,
                        value)) {
                    b = value[0];
                }

                // EGL returns configs with at least the requested channel sizes, so this exact
                // check skips configs with deeper channels.
                if (r == 8 && g == 8 && b == 8)
                    return config;
            }

            return null;

        }
    };

	/**
	 * Inverse of the transform built by initPointTransform, reset to null on camera release.
	 * transformMatrix holds the rotation and front-camera mirror computed in doWithOrientation.
	 */
	public Matrix mMatrix;
	public Matrix transformMatrix;
	/**
	 * Center-crop geometry written by initPointTransform: the margins of the view inside the
	 * scaled preview, the view size, and the scaled preview size.
	 */
	public int mLeftMargin;
	public int mTopMargin;
	public int mViewWidth;
	public int mViewHeight;
	public int mScaledPreviewWidth;
	public int mScaledPreviewHeight;
	/**
	 * Sensor size, read on open only when Camera2 is used.
	 */
	public int mSensorWidth;
	public int mSensorHeight;

	/**
	 * Counters behind blackFrameRatio. Every camera, custom or screen-capture frame checked by
	 * IsBlackFrame increments one of them, and blackFrameRatio resets both after reading.
	 */
	private AtomicInteger mBlackFrameCounter;
	private AtomicInteger mOtherFrameCounter;
	private RenderStatusListener mRenderStatusListener;
	/**
	 * True once initEffectRender has run. Later calls then return at once, until
	 * releaseEffectRender clears it.
	 */
	private boolean mInitAROnCameraThread;
    /**
     * Volatile because the capture, custom-capture and beautify threads read it. While it is set,
     * custom frames are refused and the encoder is told to skip.
     */
    private volatile boolean mIsVideoMuted = false;
	/**
	 * Camera permission heuristic: how many of the first ten frames have been inspected, and
	 * whether any of them held a non-zero byte.
	 */
	private int mFramesChecked;
	private boolean mCameraGranted;

    /**
     * Diagnostic flags that EventHandler sets to true on messages 5013 to 5018. Nothing here
     * clears them.
     */
    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;

    public long mGPUPreProcessWaitTime = 0;

    /**
     * Whether the device may use face beautify, recomputed from CPU data on every preview-size
     * setup. EnableFaceBeautify can only turn beautify on when this is true.
     */
    public boolean mCanEnableFaceBeauty = true;
    public boolean mEnableFaceBeauty = false;

    private int mLutBeautifyStrength;
    /**
     * CPU smoothing strength, stored as 0 to -100 by setBeautifyStrength. A value of 0 disables
     * smoothing in the capture pipeline.
     */
    private int mSmoothStrength;

    /**
     * Effect render for GPU effects. While it reports working, captured frames go to it instead of
     * to the beautify threads.
     */
    private final EffectRender mEffectRender = new EffectRender();
    /**
     * Set true only around the release call in stopVideo and stopVideoForResident.
     * releaseEffectRender then clears LUT parameters on a full stop but keeps them on pause or
     * camera switch.
     */
    private boolean mShouldClearLutParams = false;

    private boolean mEnableDumpFpsForDebug = false;

	public void setJoinPKChannelTs(long ts){
	    VideoCrossPlatformApi.instance().setPKChannelTs(ts);
    }

    /**
     * Debug switch for writeYuv. While it is false, no frame is written to storage.
     */
    public static boolean dumpVideoFrame= false;

    /**
     * The real processor is attached on camera open. The empty one is attached just before
     * stopPreview, so frames that arrive during release do not enter the pipeline.
     */
    private Yuv420pFrameProcessor mYuv420pFrameProcessor = new Yuv420pFrameProcessor();
    private ICamera.FrameProcessor mYuv420pEmptyFrameProcessor = new ICamera.FrameProcessor.EmptyFrameProcessor();

    /*Video Custom Capture*/
    private byte[] mCustomTransformedData = null;
    // 自定义采集RGBA, YV12相关
    private byte[] mCustomRgbaData = null;
    /**
     * Offscreen GL state for texture custom capture: a filter that draws the caller's texture and
     * a framebuffer sized to the last frame. Both are created on first use and destroyed by
     * unbindForResident.
     */
    private RgbaRenderFilter mCustomRenderFilter = null;
    private FrameBuffer mCustomFramebuffer = null;
    /**
     * Guards the custom GL objects and buffers shared by sendCustomVideoCaptureTextureData and
     * unbindForResident.
     */
    private final Object mCustomVideoCaptureLock = new byte[0];
    /**
     * YUV420 buffer reused for RGBA custom frames while the frame size stays the same.
     */
    private byte[] mCacheYuv = null;


    /**
     * Called by the single view's render. Under mUserInfoLock it copies the current base size and
     * each blended user's rectangle from mInteractiveUserInfos into glRenderDataToShow, so layout
     * changes from setInteractiveUids also reach the frame already being shown.
     */
    private GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback = new GLES20ImageRender.UpdateRenderUserInfoCallback() {
        @Override
        public void updateRenderUserInfo() {
            ReentrantLock lock = mUserInfoLock;
            lock.lock();
            try {
                if (glRenderDataToShow == null)
                    return;
                if (glRenderDataToShow.mRenderWidthBase != mWidthBase || glRenderDataToShow.mRenderHeightBase != mHeightBase) {
                    Logger.i("YYVideo", "widthBase(" + glRenderDataToShow.mRenderWidthBase + " -> " + mWidthBase + ")");
                    Logger.i("YYVideo", "heightBase(" + glRenderDataToShow.mRenderHeightBase + " -> " + mHeightBase + ")");
                    glRenderDataToShow.mRenderWidthBase = mWidthBase;
                    glRenderDataToShow.mRenderHeightBase = mHeightBase;
                }
                // A uid missing from the user list keeps its previous rectangle and is logged.
                for (int i = 0; i < glRenderDataToShow.mRenderFrameNum; i++) {
                    boolean findUser = false;
                    for (InteractiveUserInfo userInfo : mInteractiveUserInfos) {
                        if (userInfo.uid == glRenderDataToShow.mBlendUids[i]) {
                            glRenderDataToShow.mRenderLeftArray[i] = userInfo.left;
                            glRenderDataToShow.mRenderRightArray[i] = userInfo.right;
                            glRenderDataToShow.mRenderBottomArray[i] = userInfo.bottom;
                            glRenderDataToShow.mRenderTopArray[i] = userInfo.top;
                            findUser = true;
                            break;
                        }
                    }
                    if (!findUser) {
                        Logger.e("YYVideo", "can not adjust the rect of uid: " + glRenderDataToShow.mBlendUids[i]);
                    }
                }
                // With no interactive users there is nothing to lay out, so the frame count drops
                // to zero and no atlas tiles are drawn.
                if (mInteractiveUserInfos.isEmpty()) {
                    glRenderDataToShow.mRenderFrameNum = 0;
                }
            } catch (Exception e) {
                Logger.e("YYVideo", "update Render UserInfo failed", e);
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Called by a render when it prepares data for a frame. It passes the background, then looks
     * for data: the single-view pair glRenderData/glRenderDataToShow when its preview flag matches
     * the caller, otherwise the uid's pair in renderDataMap/renderDataToShowMap. A pending buffer
     * not yet rendered is swapped with the show buffer, so writers keep filling the other one. An
     * already rendered pending buffer means the last frame is drawn again. Returns false when no
     * data applies, so the render skips the frame.
     */
    private GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener = new GLES20ImageRender.PrepareRenderDataListener() {
        @Override
        public boolean onPreparingRenderData(long uid, GLES20ImageRender gles20ImageRender, boolean isGlSurfaceView) {
            RenderData nowToRenderingData = null;
            mBGDataLock.lock();
            try {
                gles20ImageRender.setmBackgroundData(mBackgroundData);
            } finally {
                mBGDataLock.unlock();
            }
            // Example: a decoded remote frame has preview false, so a render asking with true is
            // refused here unless its uid has its own entry in renderDataMap.
            boolean bad = glRenderData == null || glRenderData.preview != isGlSurfaceView;

            if (bad) {
                bad = !renderDataMap.containsKey(uid);
            }

            if (bad) {
                Logger.w("YYVideo", "onPreparingRenderData() is bad condition: " + "uid = [" + uid + "], drawPreview = [" + isGlSurfaceView + "]" + ", contain uids = [" + renderDataMap.get(uid) + "]");
                return false;
            }
            try {
                imageDataLock.lock();
                if (renderDataMap.containsKey(uid)) {
                    // Example: pending A (not yet rendered) and shown B become shown A and pending
                    // B, and the next decoded frame for this uid is written into B.
                    if (!renderDataMap.get(uid).rendered) {
                        RenderData tmp = renderDataToShowMap.get(uid);
                        renderDataToShowMap.put(uid, renderDataMap.get(uid));
                        renderDataMap.put(uid, tmp);
                    } else {
                        Logger.i("YYVideo", "redraw last frame");
                    }
                } else {
                    if (!glRenderData.rendered) {
                        RenderData tmp = glRenderDataToShow;
                        glRenderDataToShow = glRenderData;
                        glRenderData = tmp;
                    } else {
                        Logger.i("YYVideo", "redraw last frame");
                    }
                }
                // The render is given the show side, and the pending side stays with the writers.
                nowToRenderingData = renderDataMap.containsKey(uid) ? renderDataToShowMap.get(uid) : glRenderDataToShow;
            } finally {
                imageDataLock.unlock();
            }

            if (nowToRenderingData != null) {
                // Marking it rendered makes the next call without new data redraw this frame
                // instead of swapping the older buffer back in.
                nowToRenderingData.rendered = true;
            } else {
                Logger.i("YYVideo", "onPreparingRenderData nowToRenderingData is null");
                return false;
            }

            // The display parameters are pushed on every call, because orientation, crop and modes
            // can change between frames.
            gles20ImageRender.setRenderDataToShow(nowToRenderingData);
            gles20ImageRender.setmFrontCamera(nowToRenderingData.isFrontCamera);
            gles20ImageRender.setmDisplayOrientation(mDisplayOrientation);
            gles20ImageRender.setmCropInfo(mCropInfo);
            gles20ImageRender.setmStreamRenderMode(mStreamRenderMode);
            gles20ImageRender.setmShowViewRenderMode(mShowViewRenderMode);
            gles20ImageRender.setmRenderModePriority(mRenderModePriority);
            gles20ImageRender.setmFrontCameraMirrorImage(nowToRenderingData.mNeedMirrored);
            // The vertex buffer is rebuilt only when mirroring flipped since the previous preview
            // frame.
            if (nowToRenderingData.mMirrorSwitched) {
                gles20ImageRender.updateVertexBuffer();
            }
            return true;

        }
    };

    /**
     * Invoked by GLES20ImageRender for draw events. It runs and clears the queued first-I-frame
     * notifications (5002), then fires each pending one-shot flag once: 5020 for preview drawn,
     * 5023 for mix info changed and 5026 for blend uids changed.
     */
    private GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener = new GLES20ImageRender.NotifyDrawEventListener() {
        @Override
        public void notifyDrawEvent() {
            synchronized (mFirstIFrameNotificationList) {
                for (Runnable task : mFirstIFrameNotificationList) {
                    task.run();
                }
                mFirstIFrameNotificationList.clear();
            }
            if (mPreviewDrawnNotify) {
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    listener.onVideoStatusChange(5020);
                }
                mPreviewDrawnNotify = false;
            }
            if (mVideoMixInfoNotify) {
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    listener.onVideoStatusChange(5023, mVideoMixInfo);
                }
                mVideoMixInfoNotify = false;
            }
            if (mBlendUidInfoNotify) {
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    listener.onVideoStatusChange(5026);
                }
                mBlendUidInfoNotify = false;
            }

        }
    };

    /**
     * Queued 5002 notifications, added by EventHandler and run by notifyDrawEventListener. The
     * list is guarded by its own monitor and cleared by startVideo and clearPlayingFlag.
     */
    private List<Runnable> mFirstIFrameNotificationList = new ArrayList<Runnable>();
    /**
     * Set by the first captured frame in onNonemptyFrame. setVideoMixInfo sets the mix-info and
     * blend-uid flags.
     */
    private boolean mPreviewDrawnNotify = false;
    private boolean mVideoMixInfoNotify = false;
    private boolean mBlendUidInfoNotify = false;
    private int mVideoMixInfo;//mix info

    /**
     * Uids of the blended tiles. Whenever setVideoMixInfo sees a change, they are replaced by a
     * copy of exactly the reported count. The array starts as nine zeros, so any first count other
     * than nine counts as a change.
     */
    public long[] mBlendUids = new long[9];
    /**
     * Current stream crop, or null when the stream carries none or an invalid one.
     */
    public CropInfo mCropInfo = null;
    public Orientation mOrientation = Orientation.PORTRAIT;
    public Orientation mDisplayOrientation = Orientation.PORTRAIT;
    //video start, video muted related field
    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    /**
     * Video duration bookkeeping in uptime milliseconds. mVideoStarted and mLastVideoStartTs mark
     * the start of the current unmuted span, set by the first encode after a start, and pause or
     * stop adds that span to mLastVideoDuration.
     */
    private long mLastVideoStartTs = 0;
    private long mLastVideoDuration = 0;
    /**
     * Last PK state reported by the decoder; a change is forwarded as OP_PK_STREAM_STATE_CHANGED.
     */
    private boolean mIsStreamInPkMode = false;
    public RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;

    /**
     * Null means no background. The reference and its contents are guarded by mBGDataLock.
     */
    private BackgroundData mBackgroundData = null;
    public ReentrantLock mBGDataLock = new ReentrantLock();

    /**
     * Registered with the native side in bind() and detached in stopVideo(). The native decoder
     * calls it with each decoded frame.
     */
    public YYVideoJniProxy.IDecodeCallback mDecodeCallback = new YYVideoJniProxy.IDecodeCallback() {

        // Single-stream path. It copies the decoded I420 frame into the pending glRenderData,
        // tracks the remote size, pushes mix, crop, orientation and render-mode info, and asks the
        // views to redraw.
        @Override
        public void onDecodeCallback(YYVideoJniProxy.OutputBuffer buffer, long timestamp, int width_,
                                     int height_, byte slotIndex, int mixMode, long[] blendUids, int cropLeft_,
                                     int cropRight_, int cropWidth_, int cropHeight_, int orientation_,
                                     int cropMode_, int colorMatrix_, int RobotFrameType, byte orientation,
                                     byte orientationFlag, byte renderMode, boolean isPkMode, boolean needMirrored) {

            // Frames are dropped before any show view exists and while drawing is paused for a
            // capture-orientation change.
            if (mShowView == null && mTextureView == null) {
                Logger.d("YYVideo", "setSurfaceView is not called yet");
                return;
            }
            if (mDrawPaused) {
                Logger.d("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }
            if (mIsStreamInPkMode != isPkMode) {
                Logger.i("YYVideo", "stream state changed to " + isPkMode);
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    listener.onVideoStatusChange(12002, isPkMode ? 1L : 0L);
                }
                mIsStreamInPkMode = isPkMode;
            }
            imageDataLock.lock();
            // imagesize / 2 is the I420 size. Example: 640x360 gives 691200 / 2 = 345600 bytes,
            // which equals 640 * 360 * 3 / 2.
            int imagesize = width_ * height_ * 3;

            try {
                // The buffer is only replaced when it is too small, so a larger buffer from an
                // earlier frame is reused.
                if (glRenderData == null || glRenderData.imageYuvData == null
                        || glRenderData.imageYuvData.capacity() < imagesize / 2) {
                    glRenderData = new RenderData();
                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(imagesize / 2);
                }
                // A size change refreshes the display geometry of both renders and reports
                // OP_REMOTE_VIDEO_RESOLUTION_CHANGED.
                if (width_ != mDecodeWidth || height_ != mDecodeHeight) {

                    mDecodeWidth = width_;
                    mDecodeHeight = height_;
                    if (mShowViewGles20Render != null) {
                        mShowViewGles20Render.updateDisplay();
                    }
                    if (mRender != null) {
                        mRender.updateDisplay();
                    }
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(5005);
                    }
                }
                if (glRenderData == null) {
                    Logger.d("YYVideo", "renderData=null");
                    return;
                }
                // preview false marks the data as remote, and rendered false lets the next prepare
                // call swap this frame in.
                buffer.copy(glRenderData.imageYuvData);
                glRenderData.preview = false;
                glRenderData.rendered = false;
                glRenderData.width = width_;
                glRenderData.height = height_;
                // Zero show sizes mean no preview crop for remote frames.
                glRenderData.encWidthForShow = 0;
                glRenderData.encHeightForShow = 0;
                // colorMatrix 1 sets the BT.709 flag and a non-zero RobotFrameType sets full
                // range; other values leave both flags false.
                glRenderData.isBt709 = (colorMatrix_ == 1);
                glRenderData.isFullRange = (RobotFrameType != 0);
                glRenderData.mNeedMirrored = needMirrored;
            } finally {
                imageDataLock.unlock();
            }

            // slotIndex is passed as the mix info and mixMode as the blend-uid count.
            setVideoMixInfo(slotIndex,mixMode, blendUids);

            setCropInfoOrientation(cropLeft_, cropRight_, cropWidth_, cropHeight_, orientation_, cropMode_,
                    orientation, orientationFlag, renderMode);

            // The first decoded frame sets the playing state once and tells the native engine;
            // clearPlayingFlag resets it for the next stream.
            if (!mVideoPlaying) {
                mVideoPlaying = true;
                JniProxyHolder.proxy.yyvideo_setVideoPlaying(true);
            }
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
        }

        // Atlas path: several users' I420 images arrive back to back in one buffer, with per-tile
        // sizes, rectangles and formats in the arrays. glRenderData keeps the whole atlas for the
        // single show view, and each uid that has its own view in renderDataMap gets its tile
        // copied into that entry.
        @Override
        public void onDecodeCallbackAtlas(YYVideoJniProxy.OutputBuffer buffer, int renderFrameNum, long uidToMirror,
                                          int renderWidthBase, int renderHeightBase, int[] renderWidthArray, int[] renderHeightArray,
                                          int[] renderSlotIndexArray, long[] blendUids, int[] renderLeftArray,
                                          int[] renderRightArray, int[] renderTopArray, int[] renderBottomArray,
                                          int[] colorMatrixArray, int[] isFullRangeArray, int[] renderModeArray,
                                          boolean isFrontCamera) {
            // Also proceeds when only per-uid views are registered.
            if (mShowView == null && mTextureView == null && glSurfaceViewMap.isEmpty()) {
                Logger.d("YYVideo", "setSurfaceView is not called yet");
                return;
            }
            if (mDrawPaused) {
                Logger.d("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }

            // Example: two 360x640 tiles in slots 0 and 2 give imageAtlasSize 2 * 345600 = 691200
            // and slot flags binary 101, which is 5.
            int slotFlagTemp = 0;
            int imageAtlasSize = 0;
            for (int i = 0; i < renderFrameNum; i++) {
                imageAtlasSize += renderWidthArray[i] * renderHeightArray[i] * 3 / 2;
                slotFlagTemp |= 1 << renderSlotIndexArray[i];
            }
            imageDataLock.lock();
            try {
                if (glRenderData == null || glRenderData.imageAtlasData == null || glRenderData.imageAtlasData.capacity() < imageAtlasSize) {
                    glRenderData = new RenderData();
                    glRenderData.imageAtlasData = ByteBuffer.allocateDirect(imageAtlasSize);
                }

                // The first tile's size stands for the remote size, and an empty atlas reports
                // 0x0.
                if (renderFrameNum > 0) {
                    mDecodeWidth = renderWidthArray[0];
                    mDecodeHeight = renderHeightArray[0];

                } else {
                    mDecodeWidth = 0;
                    mDecodeHeight = 0;
                }

                // clear() resets the position and limit, so the copy starts at byte 0.
                glRenderData.imageAtlasData.clear();
                buffer.copy(glRenderData.imageAtlasData);

                // Writes the atlas to storage only when dumpVideoFrame is set.
                writeYuv(glRenderData.imageAtlasData.array(), " render " + (mCamera == null ? 0 : mCamera.getCaptureFrameNum()) + ".yuv");

                // each sub view gets its own slice of the atlas, in blendUids order
                int offset = 0;
                // offset walks the atlas tile by tile. A skipped uid still advances it by that
                // tile's size, so later tiles stay aligned.
                if (!renderDataMap.isEmpty()) {

                    for (int i = 0; i < renderFrameNum; i++) {
                        RenderData renderData = renderDataMap.get(blendUids[i]);
                        if (renderData == null) {
                            Logger.e("YYVideo", "onDecodeCallbackAtlas: uid " + blendUids[i] + " is already not exist, skip");
                            offset += renderWidthArray[i] * renderHeightArray[i] * 3 / 2;
                            continue;
                        }
                        renderData.mRenderFrameNum = 1;
                        renderData.mUidToMirror = uidToMirror;
                        // Each per-uid view gets its tile as a one-tile layout whose base is the
                        // tile rectangle, so the tile fills that view. Example: left 0, right 360,
                        // top 0 and bottom 640 give a 360x640 base.
                        renderData.mRenderWidthBase = renderRightArray[i] - renderLeftArray[i];
                        renderData.mRenderHeightBase = renderBottomArray[i] - renderTopArray[i] ;

                        renderData.mRenderWidthArray[0] = renderWidthArray[i];
                        renderData.mRenderHeightArray[0] = renderHeightArray[i];
                        renderData.mRenderLeftArray[0] = renderLeftArray[i];
                        renderData.mRenderRightArray[0] = renderRightArray[i];
                        renderData.mRenderTopArray[0] = renderTopArray[i];
                        renderData.mRenderBottomArray[0] = renderBottomArray[i];
                        renderData.mColorMatrixArray[0] = colorMatrixArray[i];
                        renderData.mIsFullRangeArray[0] = isFullRangeArray[i];
                        renderData.mRenderModeArrayAtlas[0] = renderModeArray[i];
                        renderData.mBlendUids[0] = blendUids[i];
                        renderData.preview = false;
                        renderData.rendered = false;
                        renderData.width = 0;
                        renderData.height = 0;
                        renderData.encWidthForShow = 0;
                        renderData.encHeightForShow = 0;
                        renderData.isFrontCamera = isFrontCamera;
                        // The slice buffer grows when the tile needs more room and is otherwise
                        // reused.
                        if(renderData.imageAtlasData == null || renderData.imageAtlasData.capacity() < renderData.yuvBufferSize()){
                            renderData.imageAtlasData = ByteBuffer.allocateDirect(renderData.yuvBufferSize());
                        }
                        renderData.imageAtlasData.clear();
                        System.arraycopy(glRenderData.imageAtlasData.array(), offset,
                                renderData.imageAtlasData.array(), 0, renderData.yuvBufferSize());
                        offset += renderData.yuvBufferSize();

                        renderData.imageAtlasData.clear();
                    }
                }
                // The full layout is copied for the single view; only the first renderFrameNum
                // entries of each array are used.
                glRenderData.mRenderFrameNum = renderFrameNum;
                glRenderData.mUidToMirror = uidToMirror;
                glRenderData.mRenderWidthBase = renderWidthBase;
                glRenderData.mRenderHeightBase = renderHeightBase;
                glRenderData.isFrontCamera = isFrontCamera;

                System.arraycopy(renderWidthArray, 0, glRenderData.mRenderWidthArray, 0, renderFrameNum);
                System.arraycopy(renderHeightArray, 0, glRenderData.mRenderHeightArray, 0, renderFrameNum);
                System.arraycopy(renderLeftArray, 0, glRenderData.mRenderLeftArray, 0, renderFrameNum);
                System.arraycopy(renderRightArray, 0, glRenderData.mRenderRightArray, 0, renderFrameNum);
                System.arraycopy(renderTopArray, 0, glRenderData.mRenderTopArray, 0, renderFrameNum);
                System.arraycopy(renderBottomArray, 0, glRenderData.mRenderBottomArray, 0, renderFrameNum);
                System.arraycopy(colorMatrixArray, 0, glRenderData.mColorMatrixArray, 0, renderFrameNum);
                System.arraycopy(isFullRangeArray, 0, glRenderData.mIsFullRangeArray, 0, renderFrameNum);
                System.arraycopy(renderModeArray, 0, glRenderData.mRenderModeArrayAtlas, 0, renderFrameNum);
                System.arraycopy(blendUids, 0, glRenderData.mBlendUids, 0, renderFrameNum);

                if (glRenderData == null) {
                    Logger.d("YYVideo", "renderData=null");
                    return;
                }
                glRenderData.preview = false;
                glRenderData.rendered = false;
                glRenderData.width = 0;
                glRenderData.height = 0;
                glRenderData.encWidthForShow = 0;
                glRenderData.encHeightForShow = 0;
            } finally {
                imageDataLock.unlock();
            }
            // The slot bitmask is reported as mix info and the tile count as the blend-uid count.
            setVideoMixInfo(slotFlagTemp, renderFrameNum, blendUids);
            // Atlas frames carry no crop or orientation, so those are reset.
            setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) 0,
                    (byte) OrientationFlag.NONE.ordinal(), (byte) RenderMode.NONE.ordinal());

            if (!mVideoPlaying) {
                mVideoPlaying = true;
                JniProxyHolder.proxy.yyvideo_setVideoPlaying(true);
            }
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
            // Per-uid views are also redrawn, each through its own GLSurfaceView.
            requstAllSubRender();
        }
    };


	public static final String TAG = "YYVideo";
	public static final int ANR_LIMIT_SECS = 5;

	/**
	 * Status codes. EventHandler receives these as Message.what from the native side and forwards
	 * most of them to OnVideoStatusListener, and this class raises some of them itself.
	 */
	public static final int OP_FIRST_IFRAME_ARRIVE = 5002;
	public static final int OP_NETWORK_CONNECTED =  5003;
	public static final int OP_NETWORK_DISCONNECTED = 5004;
	public static final int OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 5005;
	public static final int OP_CAMERA_RESOLUTION_SET = 5006;
	public static final int OP_CAMERA_OPEN_ERROR = 5007;
	public static final int OP_REFRESH_STATISTICS = 5008;
	public static final int OP_REFRESH_LOSS_RATE = 5009;
	public static final int OP_NETWORK_RECONNECTING = 5010;
	public static final int OP_NETWORK_REQUEST_REGET = 5011;
	public static final int OP_ENCODE_SIZE_CHANGED = 5012;
	public static final int OP_ENCODE_ASM_DISABLED = 5013;
	public static final int OP_ENCODE_OUTPUT_DELAYED = 5014;
	public static final int OP_DECODE_OUTPUT_DELAYED = 5015;
	public static final int OP_SWENCODER_OVERSIZED = 5016;
	public static final int OP_ENCODE_INVALID_CODEC = 5017;
	public static final int OP_AUDIOLIB_NOT_LOADED = 5018;
	public static final int OP_UNSUPPORTED_CODEC_TYPE = 5019;
	public static final int OP_CAMERA_PREVIEW_DRAWN = 5020;
	public static final int OP_FIRST_FRAME_ASSEMBLED = 5021;
	public static final int OP_FIRST_IFRAME_ASSEMBLED = 5022;
	public static final int OP_VIDEO_MIX_INFO_CHANGED = 5023;
	public static final int OP_VIDEO_CROP_INFO_CHANGED = 5024;
	public static final int OP_VIDEO_ORIENTATION_CHANGED = 5025;
	public static final int OP_VIDEO_BLEND_UID_CHANGED = 5026;
	public static final int OP_UPSTREAM_BANDWIDTH_LOW = 5027;
	public static final int OP_UPSTREAM_BANDWIDTH_NORMAL = 5028;
	public static final int OP_PLAY_RECORD_PROCESS_DONE = 5029;
	public static final int OP_PLAY_RECORD_PROCESS_PERCENT = 5030;
	public static final int OP_VIDEO_RENDER_MODE_CHANGED = 5031;

	public static final int OP_INVALID_CAMERA_INDEX  =            6002;
	public static final int OP_FIRST_PACKET_RECEIVED  =           6003;
	public static final int OP_NETWORK_CONNECTED_TCP  =           6004; // tcp通道数据发送接收正常
	public static final int OP_VIDEO_FIRST_PACKET_SENDED  =           6005; // 第一个视频包已发送

	public static final int OP_STATE_P2P_CONNECTED = 9000;			// P2P连接成功
	public static final int OP_STATE_P2P_DISCONNECTED = 9001;		// P2P连接断开
	public static final int OP_LOW_VIDEO_QUALITY = 10000;			// 视频质量不好
	public static final int OP_NORMAL_VIDEO_QUALITY = 10001;		// 视频质量恢复
    public static final int OP_REMOTE_OPEN_AUTO_FLESH = 11000;                  // 收到对端发的开启美颜消息
    public static final int OP_LOCAL_OPEN_AUTO_FLESH = 11001;                   // 收到本端发的开启美颜消息

    public static final int OP_CAMERA_ORIENTATION_SET = 12000;						//视频采集方向更换
	public static final int OP_CONNECT_ERROR =				12001;					// 连麦连接错误回调
	public static final int OP_PK_STREAM_STATE_CHANGED =				12002;					// PK流状态变化回调
	public static final int OP_REDIRECT_DIRECTORIP = 13000;
	public static final int OP_LOGIN_DIRECTOR_RES = 13001;
    public static final int OP_PLAY_SMOOTH_STATUS = 14000;

	public static final int OP_SUCCESS_VS_IP_REPORT = 16001;  // 上报VS连接成功
	public static final int OP_FAIL_VS_IP_REPORT = 16002;      // 上报VS连接失败
	public static final int OP_MEDIA_VIDEO_FLAG_REPORT = 16003;

	public static final int OP_RENDER_ENV_INIT_FAILED = 17000; //render环境初始化失败



	public static final int OP_VIDEO_MIC_INFO_UPDATE =  18001;  // 上麦信息更新
	public static final int OP_VIDEO_ROOM_USER_LIST =  18002;   // 获取频道用户列表
	public static final int OP_VIDEO_ENABLE_MIC_RES =  18003;  // 上麦更新结果
	public static final int OP_VIDEO_ENABLE_MIC_FAILED =  18004;  // 上麦更新失败
	public static final int OP_VIDEO_GET_USER_ROOM_LIST_FAILED =  18005;  // 获取频道用户列表失败

	public static final int OP_KICKED =  19001;  //用户被踢出频道
	public static final int OP_VIDEO_ON_SOMEBODY_JOINEDCHANNEL =  19002;  //有用户加入频道



	private static final int DEFAULT_IMAGE_SIZE = 1280 * 720;
	private static final int MAX_CAPTURE_WIDTH = Integer.MAX_VALUE;
	private static final int CAMERA_SIZE_ALIGN = 16;

	private static final int FRAMES_NEED_CHECKED = 10;

	/**
	 * uid given to the render of the single show view.
	 */
	public final static long PREVIEW_UID = 0;
	public final static int PROGRAM_COUNT = 1;

    /**
     * Luma threshold and ratio passed to IsBlackFrame for the black-frame statistics.
     */
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95f;

    /**
     * Starts true, so the first resumeCapture opens the camera. CameraCtrl flips it and tells the
     * native engine.
     */
    private boolean mIsCapturePaused = true;

    /**
     * Set while a capture-orientation change is in progress; decode callbacks drop frames while it
     * is true.
     */
    public boolean mDrawPaused = false;
    /**
     * Render mode carried in the stream. setCropInfoOrientation updates it, and it is passed to
     * the render for each frame.
     */
    public RenderMode mStreamRenderMode = RenderMode.NONE;

    /**
     * Single-view double buffer. Decode callbacks and beautify threads fill glRenderData under
     * imageDataLock, and prepareRenderDataListener swaps it with glRenderDataToShow, which the
     * render draws.
     */
    private RenderData glRenderData = null;
    private RenderData glRenderDataToShow = null;
    //图片渲染全局锁
    public ReentrantLock imageDataLock = new ReentrantLock();
    /**
     * Lets a caller off the handler thread wait up to four seconds for the posted camera open.
     */
    CountDownLatch mCameraOpenLatch = null;

    /**
     * Single-slot handoff to the beautify threads, guarded by beautifyInputLock. isNew marks a
     * frame not yet taken, and a newer capture overwrites it. frameToBeRendered is the matching
     * slot for the effect render, guarded by effectRenderLock.
     */
    private volatile FrameInfo frameToBeProcessed = new FrameInfo();
    private volatile FrameInfo frameToBeRendered = new FrameInfo();


    public final Lock effectRenderLock = new ReentrantLock();


    public final int mThreadNum = 2;
    /**
     * The input lock and its condition wake a beautify thread when a frame is posted. The output
     * lock and its condition make the threads encode in sequence-number order.
     */
    public final Lock beautifyInputLock = new ReentrantLock();
    public final Lock beautifyOutputLock = new ReentrantLock();
    public final Condition beautifyInput = beautifyInputLock.newCondition();
    public final Condition beautifyOutput = beautifyOutputLock.newCondition();

    /**
     * Sequence counters. beautifyNextSeqProcess is read and incremented under the input lock as
     * each frame is taken, and beautifyNextSeqOutput advances under the output lock after each
     * frame is encoded.
     */
    public volatile int beautifyNextSeqProcess = 0;
    public volatile int beautifyNextSeqOutput = 0;

    /**
     * Created on every camera open that reaches preview start, and joined on release.
     */
    public BeautifyThread[] beautifyThreads = new BeautifyThread[2];
    /**
     * Filled by the native encode call. Entries 0 to 5 feed setCropInfoOrientation's six int
     * arguments and entry 6 its orientation, used for host preview.
     */
    public int[] roiAndOrientationOutput = new int[7];

    private FPSPrinter mEncodeFps = null;

    /**
     * Registered in bind() and removed in stopVideo().
     */
    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();
	private boolean mIsInP2pMode;

    /**
     * uid-keyed maps for multi-view rendering, guarded by imageDataLock: the view with its render
     * mode, the pending and shown buffers, and the render. Linked maps keep insertion order, which
     * invalidLayoutParams uses as the seat order.
     */
    private Map<Long, MultiViewRenderCanvas> glSurfaceViewMap = new LinkedHashMap<Long, MultiViewRenderCanvas>();

    private Map<Long, RenderData> renderDataMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, GLES20ImageRender> mShowViewGles20RenderMap = new LinkedHashMap<Long, GLES20ImageRender>();
    /**
     * uid of the local preview view; 0 until setupLocalView names one.
     */
    private long mLocalUid = 0;

	public static final int RESET_METERING_DELAY = 3 * 1000;

    /**
     * Cleared in bind() and stopVideoForResident(). When true, release also stops face detection,
     * and an open on a camera without face detection clears it.
     */
    private boolean mUseAutoExposure = false;
	/**
	 * Last face rectangle reported by FaceDetectionListener.
	 */
	private Rect mMeteringArea;
    private int evFinal = 0;
    private int evFrameCnt = 0;

	/**
	 * Screen capture path. Its callback only feeds the black-frame statistics.
	 */
	public ScreenCaptureController.ScreenCaptureCallback mCallback;
	public ScreenCaptureController mScreenCaptureController;

	/**
	 * Ordinals of these enums go to and come from the native engine as bytes, so their declaration
	 * order is part of that exchange.
	 */
	public enum OrientationFlag{
		STREAM_ORIENTATION,
		SOURCE_ORIENTATION,
		NONE
	}

	public enum Orientation{
		PORTRAIT,
		LANDSCAPE
	}

	public enum RenderModePriority {
		STREAM_RENDER_MODE_FIRST, // 以流中标定渲染模式为优先
		SHOW_VIEW_RENDER_MODE_FIRST

		;

		/**
		 * Unknown values fall back to STREAM_RENDER_MODE_FIRST.
		 */
		public static RenderModePriority valueOf(int value) {
			switch (value) {
				case 0:
					return STREAM_RENDER_MODE_FIRST;
				case 1:
					return SHOW_VIEW_RENDER_MODE_FIRST;
				default:
					return STREAM_RENDER_MODE_FIRST;
			}
		}
	}

    /**
     * Enumeration for render modes.
     */
	public enum RenderMode {
		// 黑边填充
		FIT_CENTER(0),
		// 等比填充
		CENTER_CROP(1),

		NONE(2)
		;

		/**
		 * Converts an int mode from callers. 0 and 1 map as declared, and any other value,
		 * negatives included, gives NONE.
		 */
		public static RenderMode valueOf(int value) {
			switch (value) {
				case 0:
					return FIT_CENTER;
				case 1:
					return CENTER_CROP;
				default:
					return NONE;
			}
		}

		/**
		 * Numeric mode compared in setupRemoteView and passed on by updatePreviewUid; it equals
		 * the ordinal for all three constants.
		 */
		private int val = 2;

		RenderMode(int value) {
			val = value;
		}
	}

    /**
     * Receives the effect render's fps through the render status callback built in
     * initEffectRender.
     */
    public interface RenderStatusListener {
		void informRenderFps(int fps);
	}
    /**
     * True after the first decoded frame of a stream. snapshot needs it, and setInteractiveUids
     * only asks for a redraw while it is set.
     */
    private boolean mVideoPlaying = false;
    /**
     * True between startVideo and a stop; the 5012 handler refreshes the renders only while it is
     * set.
     */
    public boolean running = false;
	private OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
	private boolean mVideoPlaySmoothStatus;

	/**
	 * Guards mInteractiveUserInfos and the base size that the renders' layout callbacks read.
	 */
	public ReentrantLock mUserInfoLock;

    /**
     * Layout base size. It defaults to 720 wide and 1280 high (the height is set in the
     * constructor), is replaced by setInteractiveUids, and invalidLayoutParams only grows it.
     */
    public short mWidthBase = 720;
	public short mHeightBase;
	public List<YYVideoInterface.InteractiveUserInfo> mInteractiveUserInfos;

	private boolean mAddedWatermark;

	/**
	 * Face-count request. It is answered at once while the effect render is working; otherwise it
	 * is flagged and answered from the next landscape camera frame.
	 */
	public FaceNumCallback getFaceNumResultCB;
	private boolean getFaceNumFlag;

	/**
	 * The overloads carry different payloads for different status codes, and each call site picks
	 * the one that matches its code.
	 */
	public interface OnVideoStatusListener {
		void onVideoStatusChange(int op);

		void onVideoStatusChange(int op, long value);

		void onVideoStatusChange(int op, long firstValue, long secondValue);

		void onVideoStatusChange(int op, List<IPInfo> ipInfos, long firstValue, long secondValue, byte[] payload, int firstParam, int secondParam);

		void onVideoStatusChange(int op, long firstValue, long secondValue, short shortValue);

		void onVideoStatusChange(int op, long[] values);
	}

    /**
     * Gets every captured camera frame on the frame thread, after rotation and mirroring but
     * before smoothing and encoding. type and rotation are passed as 0.
     */
    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int type, int width, int height, int bufferSize, int rotation, long renderTimeMs);
    }

	//// camera control interface ////

	public interface ICameraCtrl {

		/**
		 * Opens with the current index and the preferred encode size.
		 */
		boolean openCamera();

		/**
		 * Open camera with the given parameters.
		 * @param cameraIndex CameraId
		 * @param imageFormat video format
		 * @param imageSize video size
		 */
		boolean openCamera(int cameraIndex, int imageFormat, int imageSize) throws InvalidCameraIndexException;
		void safeReleaseCamera();
		void resumeCapture();
		void pauseCapture();
		boolean switchCamera(int nextIndex);
	}

	/**
	 * mCameraCtrl points at whichever controller is active. The deprecated custom-capture mode
	 * swaps in the custom one, and stopVideoForResident restores the default.
	 */
	private final ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();

    private final ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;

	/**
	 * custom video capture controller, do nothing.
	 */
	public class CustomCaptureCtrl implements ICameraCtrl {

		private CustomCaptureCtrl() {
		}

		@Override
		public boolean openCamera() {
			return false;
		}

		@Override
		public boolean openCamera(int cameraIndex, int imageFormat, int imageSize) throws InvalidCameraIndexException {
			return false;
		}

		@Override
		public void safeReleaseCamera() {
		}

		@Override
		public void resumeCapture() {
		}

		@Override
		public void pauseCapture() {
		}

		/**
		 * Reports success, so callers treat a switch as done while the caller feeds frames itself.
		 */
		@Override
		public boolean switchCamera(int nextIndex) {
			return true;
		}
	}

    public interface IMediaSideCallback {
        void onRecvMediaSideInfo(long elapseMS, ByteBuffer data, int dataLen);
    }

    /**
     * Puts the single show view's render into PK mode and rebuilds its vertices before the base
     * class joins; leavePKChannel undoes this the same way.
     */
    @Override
    public void joinPKChannel(long fanClubId, long pkHostUid, int pkAppId,
                                byte[] pkToken, List<IPInfo> pkReplies, byte[] extraInfo,
                                int timeoutMillisecond, int switchActive) {
        if (null != mShowViewGles20Render) {
            mShowViewGles20Render.setPkMode(true);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.joinPKChannel(
                fanClubId, pkHostUid, pkAppId, pkToken,
                pkReplies, extraInfo, timeoutMillisecond, switchActive);
    }

    @Override
    public void leavePKChannel(long fanClubId) {
        if (null != mShowViewGles20Render) {
            mShowViewGles20Render.setPkMode(false);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.leavePKChannel(fanClubId);
    }

    /*************************camera & camera2***************************/

    public boolean enableCamera2API(boolean enable) {
        // Camera2 can only be enabled on devices that pass detectCamera2Support, and the choice
        // applies from the next camera open.
        isCamera2Supported = detectCamera2Support() && enable;
        return isCamera2Supported;
    }

    /**
     * Encodes a caller-supplied YUV420 or RGBA frame. Returns 0 on success, -1 when no
     * custom-capture mode is on, -2 for missing data or zero length, -3 for zero size, -4 when the
     * length exceeds the buffer capacity, -5 while muted, and -6 when the length does not match
     * the format. The timestamp comes from the native clock.
     */
    public int sendCustomVideoCaptureDrawData(ByteBuffer rawData, int rawDataLength, AestronVideoFrameParam videoFrameParam, double referenceTimeMillisecond) {
        if (!isDeprecatedCustomCapture() && !isNewCustomCaptureEnable()) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: you not enable custom capture");
            return -1;
        }
        if (null == rawData || 0 == rawDataLength || null == videoFrameParam) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: rawData " + rawData +
                    " rawDataLength " + rawDataLength + " param " + videoFrameParam);
            return -2;
        }
        if (0 == videoFrameParam.mWidth || 0 == videoFrameParam.mHeight) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: size error w " + videoFrameParam.mWidth + " h " + videoFrameParam.mHeight);
            return -3;
        }
        if (rawDataLength > rawData.capacity()) {
            return -4;
        }

        if (mIsVideoMuted) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: video is muted");
            return -5;
        }

        // Example: 640x480 needs 460800 bytes as YUV420 and 1228800 as RGBA. Other formats skip
        // the length check.
        switch (videoFrameParam.mFormat.ordinal()) {
            case 0: // YUV420
                if (rawDataLength != videoFrameParam.mWidth * videoFrameParam.mHeight * 3 / 2) {
                    return -6;
                }
                break;
            case 1: // RGBA
                if (rawDataLength != videoFrameParam.mWidth * videoFrameParam.mHeight * 4) {
                    return -6;
                }
        }

        long millisecond_timestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        boolean sizeChanged = false;

        // A new size is sent to the native engine before the frame, and the -1 start values make
        // the first frame count as new.
        if ((mLastCustomWidth != videoFrameParam.mWidth) ||
                (mLastCustomHeight != videoFrameParam.mHeight)) {
            sizeChanged = true;
        }
        mLastCustomWidth = videoFrameParam.mWidth;
        mLastCustomHeight = videoFrameParam.mHeight;

        if (sizeChanged) {
            JniProxyHolder.proxy.yyvideo_setSize(-1, -1, videoFrameParam.mWidth, videoFrameParam.mHeight);
        }

        // RGBA input is converted to YUV420 before encoding. The cached YUV buffer is reused while
        // the frame size stays the same, and rawData and its length are pointed at it from here on.
        if (videoFrameParam.mFormat.ordinal() == 1) {
            if (mCacheYuv == null || mCacheYuv.length != videoFrameParam.mWidth * videoFrameParam.mHeight * 3 / 2) {
                mCacheYuv = new byte[videoFrameParam.mWidth * videoFrameParam.mHeight * 3 / 2];
            }
            AutoToucherWrapper.bigo_rgbaToYuv420(mCacheYuv, rawData, videoFrameParam.mWidth,
                    videoFrameParam.mHeight, videoFrameParam.mWidth, 601);
            rawData = ByteBuffer.wrap(mCacheYuv);
            rawDataLength = mCacheYuv.length;
        }

        // Tells the native encode whether the newer custom mode is on.
        boolean extraFlag = isNewCustomCaptureEnable();
        JniProxyHolder.proxy.yyvideo_encode_via_bytebuffer(rawData, rawDataLength, videoFrameParam.mWidth,
                videoFrameParam.mHeight, millisecond_timestamp
                , true, mIsVideoMuted, 0, Orientation.PORTRAIT.ordinal(),
                JniProxyHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, true, extraFlag);

        // Counts the frame for blackFrameRatio.
        if (AutoToucherWrapper.IsBlackFrame(rawData.array(), videoFrameParam.mWidth, videoFrameParam.mHeight, BLACK_LEVEL, BLACK_RATIO)) {
            mBlackFrameCounter.incrementAndGet();
        } else {
            mOtherFrameCounter.incrementAndGet();
        }
        return 0;
    }

    /**
     * Encodes an OpenGL texture and must be called on a thread with a current GL context. The
     * texture is drawn into an offscreen framebuffer, read back as RGBA, converted to I420 in
     * cameraBufData, rotated and mirrored as asked, and sent to the encoder. With neither custom
     * mode on, while muted, or with a zero size it returns without encoding.
     */
    public void sendCustomVideoCaptureTextureData(int textureID, int width, int height, int rotation, boolean mirror, double referenceTimeMillisecond) {
        Logger.info("YYVideo", "sendCustomVideoCaptureTextureData " +
                " textureID = [" + textureID + "]" +
                " width = [" + width + "]" +
                " height = [" + height + "]" +
                " referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
        if (!isDeprecatedCustomCapture() && !isNewCustomCaptureEnable()) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureTextureData is not on custom capture mode" +
                    " textureID = [" + textureID + "]" +
                    " width = [" + width + "]" +
                    " height = [" + height + "]" +
                    " referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
            return;
        }
        else {
            if (mIsVideoMuted) {
                Logger.warn("YYVideo", "sendCustomVideoCaptureTextureData: video is muted");
                return;
            }

            if (width == 0 || height == 0) {
                Logger.warn("YYVideo", "sendCustomVideoCaptureTextureData: size error w " + width + " h " + height);
                return;
            }

            int serverWidth;
            int serverHeight;
            synchronized (mCustomVideoCaptureLock) {
                // Created once and kept until unbindForResident.
                if (mCustomRenderFilter == null) {
                    mCustomRenderFilter = new RgbaRenderFilter(true);
                    mCustomRenderFilter.init();
                }

                if (!mCustomRenderFilter.isInitialized()) {
                    Logger.error("YYVideo", "sendCustomVideoCaptureTextureData failed to initialize RgbaRenderFilter");
                    return;
                }

                // The framebuffer matches the frame size, so a size change, or a framebuffer
                // missing after a failed init, creates a new one.
                boolean frameBufferSizeChanged = (width != mCameraRawWidth
                        || height != mCameraRawHeight);

                if (frameBufferSizeChanged || mCustomFramebuffer == null) {
                    if (mCustomFramebuffer != null) {
                        Logger.warn("YYVideo", "sendCustomVideoCaptureTextureData: mCustomFramebuffer first");
                        mCustomFramebuffer.release();
                    }

                    Logger.info("YYVideo", "sendCustomVideoCaptureTextureData: width and height changed");
                    mCustomFramebuffer = new FrameBuffer();
                    mCustomFramebuffer.init(width, height);
                    if (!mCustomFramebuffer.isInitialized()) {
                        mCustomFramebuffer = null;
                    }
                    if (mCustomFramebuffer == null) {
                        Logger.error("YYVideo", "sendCustomVideoCaptureTextureData init frameBuffer failed");
                        return;
                    }

                    mCameraRawWidth = width;
                    mCameraRawHeight = height;
                    mCustomRgbaData = new byte[mCameraRawWidth * mCameraRawHeight * 4];
                }

                // getCameraBufData sizes the buffer from mCameraRawWidth and mCameraRawHeight,
                // which were just set to this frame's size.
                byte[] data = mYuv420pFrameProcessor.getCameraBufData();

                GLES20.glViewport(0, 0, mCameraRawWidth, mCameraRawHeight);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                mCustomFramebuffer.bind();
                // glGetError reads and clears the pending GL error; these results are discarded.
                GLES20.glGetError();

                drawWithTexture(textureID);

                GLES20.glGetError();
                mCustomFramebuffer.readPixels(mCustomRgbaData);
                GLES20.glGetError();
                mCustomFramebuffer.unbind();
                GLES20.glGetError();

                AutoToucherWrapper.bigo_rgbaToYuv420(data, ByteBuffer.wrap(mCustomRgbaData),
                        width, height, width, 601);

                // 0 and 180 keep the frame size, 90 and 270 swap width and height
                boolean isDirectYuv = rotation == 0 || rotation == 180;
                boolean isRot90 = rotation == 90;
                boolean isRot180 = rotation == 180;
                boolean isRot270 = rotation == 270;

                // Any other rotation is logged and treated as 0.
                if (!(isDirectYuv || isRot90 || isRot180 || isRot270)) {
                    Logger.error("YYVideo", "sendCustomVideoCaptureTextureData: rotation only support 0,90,180,270");
                    isDirectYuv = true;
                }

                // 0 and 180 keep the size, and 180 flips the frame in place.
                if (isDirectYuv) {
                    serverWidth = width;
                    serverHeight = height;
                    if (isRot180) {
                        VideoTransform.upsideDownYv12(cameraBufData, width, height);
                    }
                } else {
                    // 90 and 270 rotate into a scratch buffer that is then swapped with
                    // cameraBufData. Example: a 1280x720 frame rotated by 90 is sent as 720x1280.
                    if (mCustomTransformedData == null || mCustomTransformedData.length !=
                            width * height * 3 / 2) {
                        mCustomTransformedData = new byte[width * height * 3 / 2];
                    }
                    if (isRot270) {
                        AutoToucherWrapper.bigo_rotate270(mCustomTransformedData, cameraBufData, width, height);
                    } else {
                        AutoToucherWrapper.bigo_rotate90(mCustomTransformedData, cameraBufData, width, height);
                    }
                    byte[] tempArray = mCustomTransformedData;
                    mCustomTransformedData = cameraBufData;
                    cameraBufData = tempArray;

                    serverWidth = height;
                    serverHeight = width;
                }

                boolean sizeChanged = false;
                if ((mLastCustomWidth != serverWidth) || (mLastCustomHeight != serverHeight)) {
                    sizeChanged = true;
                }
                mLastCustomWidth = serverWidth;
                mLastCustomHeight = serverHeight;

                if (sizeChanged) {
                    JniProxyHolder.proxy.yyvideo_setSize(-1, -1, serverWidth, serverHeight);
                }

                // Mirroring happens after rotation, in the output size.
                if (mirror) {
                    VideoTransform.convertMirroredImageYv12(cameraBufData, serverWidth, serverHeight);
                }
            }

            boolean extraFlag = isNewCustomCaptureEnable();
            long millisecond_timestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
            JniProxyHolder.proxy.yyvideo_encode(cameraBufData, serverWidth, serverHeight, millisecond_timestamp
                    , mirror, mIsVideoMuted, 0, Orientation.PORTRAIT.ordinal()
                    , JniProxyHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal()
                    , RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, mirror, extraFlag);

            // Counts the frame for blackFrameRatio.
            if (AutoToucherWrapper.IsBlackFrame(cameraBufData, serverWidth, serverHeight, BLACK_LEVEL, BLACK_RATIO)) {
                mBlackFrameCounter.incrementAndGet();
            } else {
                mOtherFrameCounter.incrementAndGet();
            }
        }
    }

    public boolean isVideoMuted() {
        return mIsVideoMuted;
    }

    /**
     * 禁视频相关
     */
    public void muteVideo(boolean muted) {
        Logger.info("YYVideo", "muteVideo(" + muted);
        // Muting stops the native low-quality monitor, and unmuting restarts it only while a
        // camera is open. The screen-capture controller is muted as well.
        mIsVideoMuted = muted;
        mScreenCaptureController.muteVideo(muted);
        if (mIsVideoMuted) {
            JniProxyHolder.proxy.yyvideo_stopLowQualityMonitor();
        } else {
            cameraLock.lock();
            try {
                if (null != mCamera)
                    JniProxyHolder.proxy.yyvideo_startLowQualityMonitor();
            } finally {
                cameraLock.unlock();
            }
        }
    }

    @Override
    public void muteLocalVideoStream(boolean muted) {
        Logger.debug("YYVideo", "muteLocalVideoStream:muted=" + muted);
        // The native call is dropped silently before bind() and after unbind(); the same holds for
        // the mute, mic and room calls below.
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_mute_local_video_stream(muted);
        }
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        Logger.debug("YYVideo", "muteRemoteVideoStream:uid=" + uid + " muted=" + muted);
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_mute_remote_video_stream(uid, muted);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        Logger.debug("YYVideo", "muteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        Logger.debug("YYVideo", "setDefaultMuteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_set_default_mute_all_remote_video_streams(muted);
        }
    }

    //申请麦位
    @Override
    public void enableMic(long sid, boolean enable, int micNum, String msgVerify, boolean isClient, int uri) {
        Logger.debug("YYVideo", "enableMic:sid=" + sid + " enable=" + enable + " micNum=" + micNum);
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_enable_mic(sid, enable, micNum, msgVerify, isClient, uri);
        }
    }

    /**
     * 查询房间用户列表
     */
    public void getRoomUserList(long sid, int batchSeq) {
        Logger.debug("YYVideo", "getRoomUserList:sid=" + sid + " batchSeq=" + batchSeq);
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_get_room_user_list(sid, batchSeq);
        }
    }

    /**
     * 设置房间优先可见用户列表
     *
     * @param sid      频道号
     * @param prioUids 优先可见的用户id列表
     */
    public void setRoomPrioUserList(long sid, long[] prioUids) {
        Logger.debug("YYVideo", "setRoomPrioUserList:sid=" + sid);
        if (mIsSdkCreated) {
            JniProxyHolder.proxy.yyvideo_set_room_prio_user_list(sid, prioUids);
        }
    }

    /**
     * 设置编码后的的分辨率
     */
    @Override
    public void setEncodeResolution(final int width, final int height) {
        Logger.info("YYVideo", "setEncodeResolution:" + width + "x" + height);
        // Only stored; the size selector uses it on the next camera open.
        mPreferEncodeWidth = width;
        mPreferEncodeHeight = height;
    }

    /**
     * Same as the two-argument form with forceFix false.
     */
    public void setConfigResolutionType(int configType) {
        setConfigResolutionType(configType, false);
    }

    public void setConfigResolutionType(int configType, boolean forceFix) {
        selectResolutionType(configType, forceFix);
    }

    /**
     * @param bps 期望的码率
     * @param fps 期望的fps
     */
    public void setVideoMaxEncodeParams(int bps, int fps) {
        // bps is passed as the resolution argument, which setConfigEncParam adapts to the capture
        // orientation; fps is clamped there.
        setConfigEncParam(bps, fps, true);
    }

    /*************************media side接口:发送方信息，接收方一个回调******************/
    public void sendMediaSideInfo(ByteBuffer sideInfo) {
        // Copies the remaining bytes and leaves the buffer's position at its limit. Example:
        // position 0 and limit 12 send a 12-byte array.
        byte[] media_side_info = new byte[sideInfo.remaining()];
        sideInfo.get(media_side_info, 0, sideInfo.remaining());
        JniProxyHolder.proxy.yyvideo_sendMediaSideInfo(media_side_info);
    }

    public void setMediaSideCallback(IMediaSideCallback pListener) {
        JniProxyHolder.proxy.setMediaSideCallback(pListener);
    }

    /*************************视频帧观察者接口******************/

    /**
     * 设置接收和发送的视频帧的回调接口
     */
    public void setVideoFrameObserver(IVideoFrameObserver pListener) {
        // The observer is called on the camera frame thread for every captured frame.
        mVideoFrameObserver = pListener;
    }

    /**
     * 设置背景图片
     */
    public void setBackgroundDisplay(byte[] rgbadata, int width, int height) {
        Logger.info("YYVideo", "setBackgroundDisplay");

        // Odd sizes are trimmed to even. Example: 101x51 becomes 100x50, and rows are then copied
        // one by one, the source advancing 404 bytes per row and the destination 400.
        int alignedWidth = width / 2 * 2;
        int alignedHeight = height / 2 * 2;
        if (null == rgbadata || alignedWidth <= 0 || alignedHeight <= 0) {
            return;
        }
        int length = alignedWidth * alignedHeight * 4;

        mBGDataLock.lock();
        try {
            // A too-small buffer is replaced by a new object whose updated flag starts false,
            // before it is set below.
            if (mBackgroundData == null || mBackgroundData.rgbaBuf == null || mBackgroundData.rgbaBuf.length < length) {
                mBackgroundData = new BackgroundData();
                mBackgroundData.rgbaBuf = new byte[length];
            }

            if ((alignedWidth == width) && (alignedHeight == height))/*满足对齐条件，直接做数据拷贝*/ {
                System.arraycopy(rgbadata, 0, mBackgroundData.rgbaBuf
                        , 0, rgbadata.length);
            } else {
                //不满足对齐的条件，一行一行拷贝
                int nSrcPos = 0, nDstPos = 0;
                for (int i = 0; i < alignedHeight; i++) {
                    System.arraycopy(rgbadata, nSrcPos, mBackgroundData.rgbaBuf, nDstPos, alignedWidth * 4);
                    nSrcPos += width * 4;
                    nDstPos += alignedWidth * 4;
                }

            }

            mBackgroundData.width = alignedWidth;
            mBackgroundData.height = alignedHeight;
            mBackgroundData.updated = true;
        } finally {
            mBGDataLock.unlock();
        }

        // Only the GLSurfaceView show view is asked to redraw.
        if (null != mShowView) {
            mShowView.requestRender();
        }
    }

    /**
     * 清楚背景图片
     */
    public void clearBackgroundDisplay() {
        Logger.info("YYVideo", "clearBackgroundDisplay");
        mBGDataLock.lock();
        mBackgroundData = null;
        mBGDataLock.unlock();
    }

    /**
     * 清楚渲染内容
     */
    public void clearRenderData() {
        // Empties the single-view pending buffer so the next draw has no atlas tiles; the YUV
        // buffer is kept.
        Logger.info("YYVideo", "clearRenderData");
        imageDataLock.lock();
        try {
            if (null != glRenderData) {
                glRenderData.rendered = false;
                glRenderData.width = 0;
                glRenderData.height = 0;
                glRenderData.imageAtlasData = null;
                glRenderData.mRenderFrameNum = 0;
            }
        } finally {
            imageDataLock.unlock();
        }
    }

    //设置编码尺寸.
    public void setCaptureSize() {
        // Sends the size of the frame after rotation: portrait sends capture width by height, and
        // landscape swaps them. Example: a landscape 640x480 capture sends 480x640.
        JniProxyHolder.proxy.yyvideo_setSize(-1, -1
                , portrait ? mCaptureWidth : mCaptureHeight, portrait ? mCaptureHeight : mCaptureWidth);
    }

    public void setVideoStatusListener(OnVideoStatusListener videoStatusListener) {
        this.mVideoStatusListener = videoStatusListener;
    }

    public void setAppId(int appId){
        JniProxyHolder.proxy.yyvideo_setAppId(appId);
    }

    /**
     * Stores the types on the proxy, where bind() reads them again, and sends their ordinals to
     * native.
     */
    public void setAppType(AppType appType, AppSubType subType){
        YYVideoJniProxy proxy = JniProxyHolder.proxy;
        proxy.currentAppType = appType;
        proxy.currentAppSubType = subType;
        proxy.yyvideo_setAppType(appType.ordinal(), subType.ordinal());
    }


    /**
     * Only stored; the next bind() reads it.
     */
    public void setAppSubType(AppSubType appSubType){
        JniProxyHolder.proxy.currentAppSubType = appSubType;
    }

    public void setFixGameOrientation(boolean fixGameOrientation) {
        JniProxyHolder.proxy.fixGameOrientation = fixGameOrientation;
    }

    /**
     * Creates the native instance and the Java plumbing: build info, native instance, config
     * listener, handler thread with EventHandler, messenger registration, ssrc id, decode callback
     * and the preview SurfaceTexture. Requires a context, and a second call before unbind() only
     * logs. Must come before any camera or handler use.
     */
    public synchronized void bind() {
        if (mContext == null) {
            throw new IllegalStateException("context==null when bind(),plz re-create YYVideo with context");
        }

        if (mIsSdkCreated) {
            Logger.w("YYVideo", "sdk has been created...");
            return;
        }

        mUseAutoExposure = false;
        JniProxyHolder.proxy.yyvideo_set_build_info(5416,
                "1.0.47", "release-build", false, "Android", Build.VERSION.SDK_INT);
        JniProxyHolder.proxy.yyvideo_createVideoSdkIns(JniProxyHolder.proxy.currentAppType.ordinal(),
                JniProxyHolder.proxy.currentAppSubType.ordinal());
        SdkEnvironment.CONFIG.listeners.add(mConfigChangeListenr);
        Logger.i("YYVideo", "versionCode " + 5416 + " versionName " + "1.0.47"
                + " versionTag " + "release-build" + " DEBUG " + false + " Android Version " + Build.VERSION.SDK_INT);
        Logger.i("YYVideo", "YYVideo start, thread Id " + String.valueOf(Thread.currentThread().getId()));
        mHandlerThread = new HandlerThread("YYVideo Handler Thread");
        mHandlerThread.start();
        mHandler = new EventHandler(mHandlerThread.getLooper());
        mMessenger = new Messenger(mHandler);
        JniProxyHolder.proxy.registerMessenger(mMessenger);
        // The ssrc id is the current time in seconds, cut to its low 8 bits.
        setSsrcId((byte) (System.currentTimeMillis() / 1000));
        JniProxyHolder.proxy.setDecodeCallback(mDecodeCallback);
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mIsSdkCreated = true;
    }


    /**
     * Stops video first, which releases the camera while the handler thread still runs. It then
     * quits that thread and drops the SurfaceTexture and the show view.
     */
    public void unbind() {
        Logger.i("YYVideo", "YYVideo release");
        if (!mIsSdkCreated) {
            Logger.w("YYVideo", "has no sdk to release...");
            return;
        }
        stopVideo();
        JniProxyHolder.proxy.unregisterMessenger();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mHandler = null;
        mMessenger = null;
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        mShowView = null;
        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);
        mIsSdkCreated = false;
    }

    /**
     * Lighter teardown that keeps the handler thread, messenger and native registration. It stops
     * video through stopVideoForResident, empties the per-uid maps, and resets view, crop and
     * orientation state. It also destroys the custom-capture GL objects, removes a watermark and
     * clears the user capture orientation. mIsSdkCreated stays true.
     */
    public void unbindForResident() {
        Logger.i("YYVideo", "YYVideo release resident");
        if (!mIsSdkCreated) {
            Logger.w("YYVideo", "has no sdk to release2...");
            return;
        }
        stopVideoForResident();
        // The maps are replaced with new empty ones under imageDataLock.
        try {
            imageDataLock.lock();
            mLocalUid = 0L;
            glSurfaceViewMap = new LinkedHashMap<>();
            renderDataMap = new LinkedHashMap<>();
            renderDataToShowMap = new LinkedHashMap<>();
            mShowViewGles20RenderMap = new LinkedHashMap<>();

        } finally {
            imageDataLock.unlock();
        }

        mShowView = null;
        mShowViewGles20Render = null;

        mDisplayOrientation = Orientation.PORTRAIT;
        mCropInfo = null;
        mOrientation = Orientation.PORTRAIT;
        mOrientationFlag = OrientationFlag.NONE;
        mStreamRenderMode = RenderMode.NONE;

        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);

        synchronized (mCustomVideoCaptureLock) {
            if (null != mCustomRenderFilter) {
                mCustomRenderFilter.destroy();
                mCustomRenderFilter = null;
            }
            if (null != mCustomFramebuffer) {
                mCustomFramebuffer.release();
                mCustomFramebuffer = null;
            }
            mCustomRgbaData = null;
            mCustomTransformedData = null;
        }

        if (mAddedWatermark) {
            removeWaterMark();
        }

        synchronized (mLightLock) {
            mUserSetVideoCaptureOrientation = null;
            mUserSetVideoCaptureOrientationType = -1;
        }
    }

    public void enablePlayRecord(boolean enable, int maxSessionSeconds) {
        Logger.i("YYVideo", "enablePlayRecord " + enable + " " + maxSessionSeconds);
        JniProxyHolder.proxy.yyvideo_enablePlayRecord(enable, maxSessionSeconds);
    }

    public int retrieveRecordVideoSize() {
        return JniProxyHolder.proxy.yyvideo_retrieveRecordVideoSize();
    }

    /**
     * Flattens the watermark list into parallel arrays, where entry i of each array describes
     * watermark i. A null list sends empty arrays.
     */
    public void playRecorderStart(long sessionId, int maxSessionSeconds, List<Watermark> watermarks) {
        Logger.i("YYVideo", "playRecorderStart " + sessionId + " " + maxSessionSeconds);
        int size = watermarks == null ? 0 : watermarks.size();
        int[] timeRangeTypes = new int[size];
        int[] widths = new int[size];
        int[] heights = new int[size];
        byte[][] rgbas = new byte[size][];
        byte[] startAlphas = new byte[size];
        int[] startXPositions = new int[size];
        int[] startYPositions = new int[size];
        boolean[] keepSamesWithBG = new boolean[size];
        byte[] endAlphas = new byte[size];
        int[] endXPositions = new int[size];
        int[] endYPositions = new int[size];
        for (int i = 0; i < size; i++) {
            Watermark watermark = watermarks.get(i);
            timeRangeTypes[i] = watermark.timeRangeType.ordinal();
            widths[i] = watermark.width;
            heights[i] = watermark.height;
            rgbas[i] = watermark.rgba;
            startAlphas[i] = watermark.startAlpha;
            startXPositions[i] = watermark.startX;
            startYPositions[i] = watermark.startY;
            keepSamesWithBG[i] = watermark.keepSame;
            endAlphas[i] = watermark.endAlpha;
            endXPositions[i] = watermark.endX;
            endYPositions[i] = watermark.endY;
        }
        JniProxyHolder.proxy.yyvideo_playRecorderStart(sessionId, maxSessionSeconds, timeRangeTypes, widths, heights, rgbas,
                startAlphas, startXPositions, startYPositions, keepSamesWithBG, endAlphas, endXPositions, endYPositions);
    }

    public void playRecorderStartProcess() {
        Logger.i("YYVideo", "playRecorderStartProcess");
        JniProxyHolder.proxy.yyvideo_playRecorderStartProcess();
    }

    public void playRecorderCancelProcess() {
        Logger.i("YYVideo", "playRecorderCancelProcess");
        JniProxyHolder.proxy.yyvideo_playRecorderCancelProcess();
    }

    public void setCustomImageToBlend(byte[] rgba, int w, int h, long imageId) {
        // the source row stride stays the original width
        int stride = w;
        // Example: w 101 keeps a stride of 101 and converts a 100-pixel-wide image.
        w = w / 2 * 2;
        h = h / 2 * 2;
        byte[] yuv = new byte[w * h * 3 / 2];
        AutoToucherWrapper.bigo_rgbaToYuv420(yuv, ByteBuffer.wrap(rgba), w, h, stride, 601);
        JniProxyHolder.proxy.yyvideo_setCustomImageToBlend(yuv, w, h, Orientation.PORTRAIT.ordinal(), imageId);
    }

    public void removeCustomImageToBlend(long imageId) {
        JniProxyHolder.proxy.yyvideo_removeCustomImageToBlend(imageId);
    }

    public void setLogLevel(int level) {
        Object logLock = Logger.logLock;
    }

    public void setCameraIndex(int index) {
        mCameraIndex = index;
    }

    public int getDecoderConfig() {
        return JniProxyHolder.proxy.getDecoderCfg();
    }

    @Override
    public int getRemoteWidth() {
        return mDecodeWidth;
    }

    @Override
    public int getRemoteHeight() {
        return mDecodeHeight;
    }

    /**
     * Same width and height swap as setCaptureSize.
     */
    @Override
    public int getCameraOpenWidth() {
        return portrait ? mCaptureWidth : mCaptureHeight;
    }

    @Override
    public int getCameraOpenHeight() {
        return portrait ? mCaptureHeight : mCaptureWidth;
    }

    @Override
    public int getEncodeWidth() {
        // Each of these getters queries the native engine separately.
        int[] sizes = new int[2];
        JniProxyHolder.proxy.yyvideo_getEncodeSizes(sizes);
        return sizes[0];
    }

    @Override
    public int getEncodeHeight() {
        int[] sizes = new int[2];
        JniProxyHolder.proxy.yyvideo_getEncodeSizes(sizes);
        return sizes[1];
    }

    public int getVsIp() {
        return JniProxyHolder.proxy.yyvideo_getVsIp();
    }

    @Override
    public int getKeyTcpAVSwitch() {
        return JniProxyHolder.proxy.yyvideo_getKeyTcpAVSwitch();
    }

    @Override
    public int getKeyLoginPackageLengthRandom(){
        return JniProxyHolder.proxy.yyvideo_getKeyLoginPackageLengthRandom();
    }

    public boolean isInP2pMode() {
        return mIsInP2pMode;
    }

    /**
     * Also pushed to both renders, so they start or stop drawing the local preview.
     */
    public void setIsHost(boolean isHost) {
        mIsHost = isHost;
        Logger.d("YYVideo", "[setIsHost] mIsHost " + Thread.currentThread().getName());
        Logger.d("YYVideo", "[setIsHost] mShowViewGles20Render " + mShowViewGles20Render + " mIsHost " + mIsHost);
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setDrawPreview(isHost);
        }
        Logger.d("YYVideo", "[setIsHost] mRender " + mRender + " mIsHost " + mIsHost);
        if (mRender != null) {
            mRender.setDrawPreview(mIsHost);
        }
    }

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(long uid, int w, int h);
    }

    /**
     * One recording watermark. The fields map one to one onto the arrays of playRecorderStart.
     */
    public static class Watermark {
        public VideoWatermarkRageType timeRangeType;
        public int width;
        public int height;
        public byte[] rgba;
        public byte startAlpha;
        public int startX;
        public int startY;
        public boolean keepSame;
        public byte endAlpha;
        public int endX;
        public int endY;
    }

    /**
     * Attaches the single GLSurfaceView; null detaches it and its render. Otherwise it creates the
     * double buffer, sets up GL ES 2 with the config chooser and a uid-0 render, and renders only
     * on request. A view that already has a renderer throws IllegalStateException, which is logged
     * and leaves mShowView unchanged.
     */
    @Override
    public void setShowView(GLSurfaceView showView) {

        Logger.d("YYVideo", "[setShowView] showView=" + System.identityHashCode(showView) + ", " + Thread.currentThread().getName());


        if (null == showView) {
            mShowView = null;
            mShowViewGles20Render = null;
            return;
        }

        initRenderData();

        try {

            showView.setEGLContextClientVersion(2);
            showView.setEGLConfigChooser(mEglConfigChooser);

            mShowViewGles20Render = genGLES20ImageRender(false);
            Logger.d("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());
            mShowViewGles20Render.setDrawPreview(this.mIsHost);
            showView.setRenderer(mShowViewGles20Render);

            showView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            mShowView = showView;

        } catch (IllegalStateException e) {
            Logger.w("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }


    }

    /**
     * Only acts while the local uid is still 0 and a view is registered under it. It then
     * re-registers that view under the real uid with its render mode.
     */
    public void updatePreviewUid(long uid) {

        if (mLocalUid == 0) {
            MultiViewRenderCanvas view = null;
            imageDataLock.lock();
            try {
                if (glSurfaceViewMap.containsKey(mLocalUid)) {
                    view = glSurfaceViewMap.get(mLocalUid);
                }

            } finally {
                imageDataLock.unlock();
            }

            if (view != null) {
                setupLocalView(uid, view.mGLSurfaceView, view.mRenderMode.val);
            }


        }

    }

    /**
     * Sets the local view. When the same view is already registered under the current local uid,
     * the maps and the render are rekeyed to the new uid in place. Otherwise the view is
     * registered like a remote one under the new uid.
     */
    public void setupLocalView(long uid, GLSurfaceView view, int renderMode) {
        if (view != null && mLocalUid >= 0) {
            try {
                imageDataLock.lock();
                MultiViewRenderCanvas rvCanvas = glSurfaceViewMap.get(mLocalUid);
                if ((rvCanvas != null) &&
                        (rvCanvas.mGLSurfaceView == view)) {
                    //same glsurfaceview, just update uid
                    rvCanvas = glSurfaceViewMap.remove(mLocalUid);
                    rvCanvas.mRenderMode = RenderMode.valueOf(renderMode);
                    glSurfaceViewMap.put(Long.valueOf(uid), rvCanvas);

                    renderDataMap.put(uid, renderDataMap.remove(mLocalUid));

                    renderDataToShowMap.put(uid, renderDataToShowMap.remove(mLocalUid));

                    GLES20ImageRender glImagRender = mShowViewGles20RenderMap.remove(mLocalUid);
                    if (glImagRender != null) {
                        glImagRender.setUid(uid);
                    }
                    mShowViewGles20RenderMap.put(uid, glImagRender);

                    mLocalUid = uid;
                    setUid(uid);

                    // invalidLayoutParams expects imageDataLock to be held, as it is here.
                    invalidLayoutParams();

                    Logger.v("YYVideo", "setupLocalView() called with: uid = [" + uid + "], surfaceView = [" + view + "]" + " same glsurfaceview , just update uid");

                    return;
                }
            } finally {
                imageDataLock.unlock();
            }
        }


        mLocalUid = uid;
        setUid(uid);
        setupRemoteView(mLocalUid, view, renderMode);

    }

    /**
     * Registers, updates or removes a per-uid view. A null view removes the uid everywhere, and
     * the same view with another mode only changes the mode. Any other case creates buffers and a
     * fresh render; imageDataLock is released during the GL setup and taken again to store the
     * view and render.
     */
    public void setupRemoteView(long uid, GLSurfaceView view, int renderMode) {

        try {
            imageDataLock.lock();
            if (view == null) {
                glSurfaceViewMap.remove(uid);
                mShowViewGles20RenderMap.remove(uid);
                renderDataMap.remove(uid);
                renderDataToShowMap.remove(uid);
                invalidLayoutParams();
                return;
            }

            if (glSurfaceViewMap.containsKey(uid)) {

                MultiViewRenderCanvas rvCanvas = glSurfaceViewMap.get(uid);
                // modify the render mode if the view is already in remote render view list
                if (view == rvCanvas.mGLSurfaceView && rvCanvas.mRenderMode.val != renderMode) {
                    rvCanvas.mRenderMode = RenderMode.valueOf(renderMode);
                    glSurfaceViewMap.put(uid, rvCanvas);
                    invalidLayoutParams();
                    return;
                }
            }
        } finally {
            imageDataLock.unlock();
        }

        // Creates only the buffers that do not exist yet.
        initRenderMapData(uid);
        try {
            view.setEGLContextClientVersion(2);
            view.setEGLConfigChooser(mEglConfigChooser);

            GLES20ImageRender imageRender = genGLES20ImageRender(uid, false);

            Logger.d("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());

            // A surface size change rebuilds the layout sent to the native engine.
            imageRender.setOnSurfaceChanged(new OnSurfaceChangedListener() {
                @Override
                public void onSurfaceChanged(long uid, int w, int h) {
                    Logger.i("YYVideo", "onSurfaceChanged() called with: uid = [" + uid + "], w = [" + w + "], h = [" + h + "]");
                    try {
                        imageDataLock.lock();
                        invalidLayoutParams();
                    } finally {
                        imageDataLock.unlock();
                    }
                }
            });
            imageRender.setDrawPreview(mIsHost);
            view.setRenderer(imageRender);

            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            try {
                imageDataLock.lock();
                mShowViewGles20RenderMap.put(uid, imageRender);
                // The maps are only updated after setRenderer succeeds.
                glSurfaceViewMap.put(uid, new MultiViewRenderCanvas(view, RenderMode.valueOf(renderMode)));
            } finally {
                imageDataLock.unlock();
            }

        } catch (IllegalStateException e) {
            Logger.w("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }


    }

	/**
	 * Attaches a TextureView. A TextureViewRender stored in the view's tag is reused, a render
	 * bound to another view is dropped, and otherwise a new one is created. Null detaches the
	 * render.
	 */
	public void setShowView(TextureView textureView) {
		Logger.info("YYVideo", "setTexturePreviewView showView=" + System.identityHashCode(textureView));
		mTextureView = textureView;
		if (textureView == null) {
			mRender = null;
			return;
		}
		Object tag = textureView.getTag();
		Logger.info("YYVideo", "setShowView tag=" + System.identityHashCode(tag) + " mRender="
				+ System.identityHashCode(mRender));
		if (tag instanceof TextureViewRender) {
			// reuse the render already attached to this view
			if (mRender != tag) {
				mRender = (TextureViewRender) tag;
				mRender.update(genGLES20ImageRender(true));
			}
		} else if (mRender != null && mRender.view() != textureView) {
			mRender = null;
		}
		initRenderData();
		if (mRender == null) {
			mRender = new TextureViewRender(textureView);
			mRender.update(genGLES20ImageRender(true));
		}
		mRender.setDrawPreview(mIsHost);
	}

	/**
	 * The display is refreshed only when the mode actually changes.
	 */
	public void setShowViewRenderMode(RenderMode renderMode) {
		Logger.info("YYVideo", "setShowViewRenderMode " + renderMode);
		if (mShowViewRenderMode != renderMode) {
			mShowViewRenderMode = renderMode;
			if (mShowViewGles20Render != null) {
				mShowViewGles20Render.updateDisplay();
			}
		}
	}

	/**
	 * Same pattern as setShowViewRenderMode: the display is refreshed only on a change.
	 */
	public void setmRenderModePriority(RenderModePriority renderModePriority) {
		Logger.info("YYVideo", "setmRenderModePriority" + renderModePriority);
		if (mRenderModePriority != renderModePriority) {
			mRenderModePriority = renderModePriority;
			if (mShowViewGles20Render != null) {
				mShowViewGles20Render.updateDisplay();
			}
		}
	}

	/**
	 * Resets per-session playback, mix, crop and PK state after the base class starts.
	 */
	@Override
	public void startVideo() {
		super.startVideo();
		mIsInP2pMode = false;
		mVideoPlaying = false;
		synchronized (mFirstIFrameNotificationList) {
			mFirstIFrameNotificationList.clear();
		}
		mVideoMixInfo = 0;
		mVideoMixInfoNotify = false;
		mBlendUids = new long[9];
		mBlendUidInfoNotify = false;
		setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) Orientation.PORTRAIT.ordinal(), (byte) OrientationFlag.NONE.ordinal(),
				(byte) RenderMode.NONE.ordinal());
		mDisplayOrientation = Orientation.PORTRAIT;
		running = true;
		mLastVideoDuration = 0L;
		mLastVideoStartTs = 0L;
		mIsStreamInPkMode = false;
		Logger.info("YYVideo", "VideoSdk start service");
	}

	/**
	 * Full stop. It ends screen capture, unregisters the config listener, releases the native
	 * codec and instance, and detaches the decode callback. It then releases the camera with LUT
	 * clearing on, drops all render buffers and closes the open duration span.
	 */
	public void stopVideo() {
		Logger.info("YYVideo", "VideoSdk stop service");

		mScreenCaptureController.stopCapture();
		SdkEnvironment.CONFIG.listeners.remove(mConfigChangeListenr);

		JniProxyHolder.proxy.unInitHardwareCodec();
		JniProxyHolder.proxy.yyvideo_releaseVideoSdkIns();
		JniProxyHolder.proxy.setDecodeCallback(null);
		Logger.setActive(false);

		running = false;
		mFrontCameraMirrorImage = false;
		mShouldClearLutParams = true;
		mCameraCtrl.safeReleaseCamera();
		mShouldClearLutParams = false;

		imageDataLock.lock();
		glRenderData = null;
		imageDataLock.unlock();
		renderLock.lock();
		glRenderDataToShow = null;
		renderLock.unlock();
		mBGDataLock.lock();
		mBackgroundData = null;
		mBGDataLock.unlock();

		// getAndSet makes the span count once, even when pause and stop both run.
		if (mVideoStarted.getAndSet(false)) {
			if (mLastVideoStartTs > 0L) {
				mLastVideoDuration += SystemClock.uptimeMillis()
						- mLastVideoStartTs;
				mLastVideoStartTs = 0L;
			}
		}
	}

	/**
	 * Resident stop. It first restores the camera controller and clears the custom flag, so the
	 * release below acts on the real camera, then uses the native releaseAll. It also resets mute,
	 * minimum capture width and exposure state, and the config listener stays registered.
	 */
	public void stopVideoForResident() {
		Logger.info("YYVideo", "VideoSdk stop service 2");
		mCameraCtrl = mDefaultCaptureCtrl;
		mCustomVideoCaptureEnable = false;

		mScreenCaptureController.stopCapture();

		JniProxyHolder.proxy.yyvideo_releaseAll();
		Logger.setActive(false);

		running = false;
		mFrontCameraMirrorImage = false;
		mShouldClearLutParams = true;
		mCameraCtrl.safeReleaseCamera();
		mShouldClearLutParams = false;

		imageDataLock.lock();
		glRenderData = null;
		imageDataLock.unlock();
		renderLock.lock();
		glRenderDataToShow = null;
		renderLock.unlock();
		mBGDataLock.lock();
		mBackgroundData = null;
		mBGDataLock.unlock();

		if (mVideoStarted.getAndSet(false)) {
			if (mLastVideoStartTs > 0L) {
				mLastVideoDuration += SystemClock.uptimeMillis()
						- mLastVideoStartTs;
				mLastVideoStartTs = 0L;
			}
		}
		mIsVideoMuted = false;

		mMinCaptureWidth = 0;
		evFinal = 0;
		evFrameCnt = 0;
		mUseAutoExposure = false;
	}

	/**
	 * Fills the pending single-view frame with black and redraws. Example: 640x360 zeroes 230400
	 * luma bytes and sets 115200 chroma bytes to 0x80.
	 */
	public void resetView() {
		imageDataLock.lock();
		try {
			if (glRenderData != null) {
				ByteBuffer imageData = this.glRenderData.imageYuvData;
				if (imageData != null) {
					int yLength = this.glRenderData.width
							* this.glRenderData.height;
					// black luma, neutral chroma
					YYVideoJniProxy.fillByteBuffer(imageData, (byte) 0, 0, yLength);
					YYVideoJniProxy.fillByteBuffer(imageData,
							(byte) 0x80, yLength, yLength / 2);
				}
				this.glRenderData.rendered = false;
			}
		} finally {
			imageDataLock.unlock();
		}
		if (mShowView != null)
			mShowView.requestRender();
	}

	/**
	 * Delegates to the active controller; the custom one ignores it.
	 */
	@Override
	public void pauseCapture() {
		mCameraCtrl.pauseCapture();
	}

	@Override
	public void resumeCapture() {
		mCameraCtrl.resumeCapture();
	}

	public boolean isCapturePaused() {
		return mIsCapturePaused;
	}

	public void setDrawPaused(boolean isPaused) {
		mDrawPaused = isPaused;
	}

	/**
	 * Resets per-stream state so the next decoded frame again counts as the first, and resumes
	 * drawing.
	 */
	public void clearPlayingFlag() {
		mVideoPlaying = false;
		synchronized (mFirstIFrameNotificationList) {
			mFirstIFrameNotificationList.clear();
		}
		mDrawPaused = false;
		mVideoMixInfo = 0;
		mVideoMixInfoNotify = false;
		mBlendUids = new long[9];
		mBlendUidInfoNotify = false;
		mIsStreamInPkMode = false;
		setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) Orientation.PORTRAIT.ordinal(), (byte) OrientationFlag.NONE.ordinal(),
				(byte) RenderMode.NONE.ordinal());
	}

	/**
	 * The argument is passed on as the index of the camera to open.
	 */
	@Override
	public boolean switchCamera(int timeout) {
		return mCameraCtrl.switchCamera(timeout);
	}

	public int getPlayDelay() {
		return 0;
	}

	@Override
	public int getVideoDuration() {
		// While running, the time since the start timestamp is added to the answer only, so
		// repeated calls do not count the same span twice.
		long duration = mLastVideoDuration;
		// Example: 5000 ms stored plus a span started 1000 ms ago gives 6000.
		if (mLastVideoStartTs > 0L) {
			duration += SystemClock.uptimeMillis()
					- mLastVideoStartTs;
		}
		return (int) duration;
	}

	/**
	 * Scales the capture frame up to cover the view, keeping the aspect ratio, and records the
	 * center-crop margins. It then maps the -1000 to 1000 driver area onto the scaled preview and
	 * stores the inverse in mMatrix, which must be non-null. Example: a 480x640 capture in a
	 * 720x1280 view scales to 720x960, then to 960x1280, with margins 120 and 0.
	 */
	public void initPointTransform(Matrix matrix, int viewWidth, int viewHeight) {
		int inputWidth = portrait ? mCaptureWidth : mCaptureHeight;
		int inputHeight = portrait ? mCaptureHeight : mCaptureWidth;

		if (viewWidth > inputWidth) {
			inputHeight = viewWidth * inputHeight / inputWidth;
			inputWidth = viewWidth;
		}
		if (viewHeight > inputHeight) {
			inputWidth = viewHeight * inputWidth / inputHeight;
			inputHeight = viewHeight;
		}

		mLeftMargin = (inputWidth - viewWidth) / 2;
		mTopMargin = (inputHeight - viewHeight) / 2;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mScaledPreviewWidth = inputWidth;
		mScaledPreviewHeight = inputHeight;

		// x = -1000 maps to 0 and x = 1000 to the scaled width; the stored inverse maps
		// scaled-preview points back to the driver range.
		matrix.postScale(mScaledPreviewWidth / 2000f,
				mScaledPreviewHeight / 2000f);
		matrix.postTranslate(mScaledPreviewWidth / 2f,
				mScaledPreviewHeight / 2f);
		matrix.invert(mMatrix);
	}

	public boolean onTouch(View view, MotionEvent event) {
		return mOnTouchListener.onTouch(view, event);
	}

	public boolean cameraSupportTorch() {
		return mCameraSupportTorch;
	}

	/**
	 * Does nothing without torch support; with it, failures are logged.
	 */
	public void enableTorch(boolean isTorchOn) {
		if (!mCameraSupportTorch) {
			Logger.warn("YYVideo", "enableTorch camera does not support torch");
			return;
		}
		cameraLock.lock();
		try {
			if (mCamera != null)
				mCamera.enableTorch(isTorchOn);
		} catch (Exception e) {
			Logger.error("YYVideo", "enableTorch " + isTorchOn + " failed");
		} finally {
			cameraLock.unlock();
		}
	}

	public static class CameraPreviewFrame {
		public int width;
		public int height;
		public byte[] yuvData;
	}

	/**
	 * Writes the current frame as JPEG. Under imageDataLock it copies a single-stream frame whole,
	 * or blends an atlas with the background through AtlasImageBlender. It then checks for an even
	 * size and an exact I420 length, converts to NV21 in place and compresses. Returns false when
	 * nothing is playing or any step fails.
	 */
	public boolean snapshot(int quality, OutputStream out) {
		int width;
		int height;
		byte[] imageData;
		imageDataLock.lock();
		try {
			if (!mVideoPlaying) {
				return false;
			}

			if (glRenderData == null) {
				return false;
			}

			if (glRenderData.imageYuvData != null) {
				width = glRenderData.width;
				height = glRenderData.height;
				imageData = new byte[width * height * 3 / 2];
				glRenderData.imageYuvData.position(0);
				glRenderData.imageYuvData.get(imageData, 0, imageData.length);
			} else {
				if (glRenderData.mRenderFrameNum == 0) {
					return false;
				}
				AtlasImageBlender blender = new AtlasImageBlender(glRenderData, mBackgroundData);
				if (!blender.blend()) {
					return false;
				}
				imageData = blender.getData();
				width = blender.getWidth();
				height = blender.getHeight();
			}
		} catch (Exception e) {
			Logger.error("YYVideo", "snapshot failed");
			return false;
		} finally {
			imageDataLock.unlock();
		}

		// Example: a 640x360 frame must be exactly 345600 bytes.
		if (imageData == null || width == 0 || height == 0 ||
				(width % 2 != 0) || (height % 2 != 0) ||
				(imageData.length != width * height * 3 / 2)) {
			Logger.error("YYVideo", "snapshot failed imageData.length=" +
					((imageData != null) ? imageData.length : 0) + " width=" + width + " height=" + height);
			return false;
		}

		try {
			VideoTransform.convert420ptoNv21(imageData, width, height);
			Rect imageRect = new Rect(0, 0, width, height);
			YuvImage img = new YuvImage(imageData, ImageFormat.NV21,
					width, height, null);
			return img.compressToJpeg(imageRect, quality, out);
		} catch (Exception e) {
			Logger.warn("YYVideo", "snapshot failed", e);
		}
		return false;
	}

	/**
	 * Copies only the luma plane of the pending frame, width*height bytes, and only for a host;
	 * otherwise it reports 0x0. The caller's buffer is reused while the pixel count is unchanged.
	 */
	public void getCameraPreviewFrame(CameraPreviewFrame previewFrame) {
		int width;
		int height;
		imageDataLock.lock();
		try {
			if (mIsHost && (this.glRenderData != null)) {
				width = glRenderData.width;
				height = glRenderData.height;
				if ((previewFrame.yuvData == null)
						|| (previewFrame.width * previewFrame.height != width
								* height)) {
					previewFrame.yuvData = new byte[width
							* height];
				}
				previewFrame.width = width;
				previewFrame.height = height;
				glRenderData.imageYuvData.position(0);
				glRenderData.imageYuvData.get(previewFrame.yuvData, 0, width
						* height);
			} else {
				previewFrame.width = 0;
				previewFrame.height = 0;
			}
		} catch (Exception e) {
			Logger.error("YYVideo", "getCameraPreviewFrame");
			previewFrame.width = 0;
			previewFrame.height = 0;
		} finally {
			imageDataLock.unlock();
		}
	}

	/**
	 * Read-and-reset. Example: 3 black and 7 other frames give 0.3, and both counters go back to
	 * 0.
	 */
	public float blackFrameRatio() {
		float ratio = 0.0F;
		int blackFrames = mBlackFrameCounter.get();
		int total = blackFrames + mOtherFrameCounter.get();
		if (total > 0) {
			ratio = (float) blackFrames / total;
		}
		clearBlackFrameStat();
		return ratio;
	}

	public void clearBlackFrameStat() {
		mBlackFrameCounter.set(0);
		mOtherFrameCounter.set(0);
	}

	public boolean isFaceBeautifyUsable() {
		return mCanEnableFaceBeauty;
	}

	/**
	 * mEnableFaceBeauty also needs device support, while LUT beautify follows isEnable directly.
	 */
	public void EnableFaceBeautify(boolean isEnable) {
		mEnableFaceBeauty = (isEnable) && (mCanEnableFaceBeauty);
		mEffectRender.enableLutBeautify(isEnable);
		Logger.info("facebeautify", "enable image touching: " + mEnableFaceBeauty);
	}

	public boolean isFaceBeautifyEnabled() {
		return mEnableFaceBeauty;
	}

	public void setFilterProgress(String lutImgPath, int progress) {
		Logger.info("setFilterProgress", "lutImgPath:" + lutImgPath + " ,progress:" + progress);
		mEffectRender.updateLutParam(EffectRender.lutProcessType.FILTER, lutImgPath, progress);
	}

	public void setWhitenProgress(String lutImgPath, int progress) {
		Logger.info("setWhitenProgress", "lutImgPath:" + lutImgPath + " ,progress:" + progress);
		mEffectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
	}


	
	/**
	 * Stores the strength as 0 to -100. Example: 40 becomes -40, 150 becomes -100 and -20 stays
	 * -20. A value of 0 turns smoothing off.
	 */
	public void setBeautifyStrength(int strength) {
		int smoothStrength = strength;
		if (smoothStrength > 0) {
			smoothStrength = -smoothStrength;
		}
		mSmoothStrength = Math.min(Math.max(smoothStrength, -100), 0);
		Logger.info("YYVideo", "setBeautifyStrength.  smooth = " + mSmoothStrength);
	}

	public void enableVenusEngine(String apiKey, String apiSecret) {
		if (mContext != null) {
			mEffectRender.enableVenusEngine(mContext, apiKey, apiSecret);
		}
	}

	
	public void setFaceliftLevel(int faceThin, int eyeEnlarge) {
		mEffectRender.setFaceliftLevel(faceThin, eyeEnlarge);
	}

	
	/**
	 * Unloads any earlier material first.
	 */
	public void loadStickerMaterial(String materialDir) {
		unloadMaterial();
		mEffectRender.loadStickerMaterial(materialDir);
		Logger.info("loadStickerMaterial", "materialDir:" + materialDir);
	}

	
	public void unloadMaterial() {
		mEffectRender.unloadMaterial();
	}

	/**
	 * Reads up to 1024 bytes from the native engine. The reported length counts a trailing
	 * terminator, so len 17 yields 16 characters, and a non-positive length gives an empty string.
	 */
	public String getSecKey() {
		byte[] bytes = new byte[1024];
		int len = JniProxyHolder.proxy.yyvideo_getSecKey(bytes);
		if (len <= 0) {
			return new String();
		}
		// the returned length includes the trailing terminator
		String videoSecret = new String(bytes, 0, len - 1);
		return videoSecret;
	}

	public void runOnRenderThread(Runnable r) {
		mEffectRender.runOnRenderThread(r);
	}

	public ILutEffect getLutEffect() {
		return new LutEffect();
	}

	/**
	 * Records changes and sets one-shot flags that notifyDrawEventListener delivers on its next
	 * draw event.
	 */
	public void setVideoMixInfo(int videoMixInfo, int blendUidCount, long[] blendUids) {
		if (mVideoMixInfo != videoMixInfo) {
			Logger.info("YYVideo", "VideoMixInfo " + videoMixInfo);
			mVideoMixInfo = videoMixInfo;
			mVideoMixInfoNotify = true;
		}
		if (!arrayEquals(mBlendUids, blendUids, blendUidCount)) {
			Logger.info("YYVideo", " blendUidCount " + blendUidCount);
			mBlendUids = Arrays.copyOfRange(blendUids, 0, blendUidCount);
			mBlendUidInfoNotify = true;
		}
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public long[] getBlendUids() {
		return mBlendUids;
	}

    /**
     * Applies stream crop, orientation and render mode. A crop is accepted only if the base is
     * positive and every edge lies strictly inside it; anything else clears the crop. A crop
     * change raises 5024, an orientation change or a flag change to a value other than NONE raises
     * 5025, and a render mode change to a value other than NONE raises 5031. Crop or mode changes
     * refresh the single show view.
     */
    public void setCropInfoOrientation(final int widthBase, final int heightBase,
        final int cropLeft, final int cropTop, final int cropRight, final int cropBottom,
        final byte orientation, final byte orientationFlag, final byte renderMode) {
        boolean needFlush = false;
        // set when the display has to be refreshed: crop info or render mode changed
        boolean needRedraw = false;
        // Example: a 720x1280 base with left 0, top 160, right 719 and bottom 1119 passes; right
        // 720 fails because edges must stay below the base.
        if (widthBase > 0 && heightBase > 0 && cropLeft >= 0 && cropLeft < widthBase &&
                cropTop >= 0 && cropTop < heightBase && cropRight > cropLeft && cropRight < widthBase &&
                cropBottom > cropTop && cropBottom < heightBase) {
            if (mCropInfo == null || widthBase != mCropInfo.widthBase ||
                heightBase != mCropInfo.heightBase || cropLeft != mCropInfo.cropLeft ||
                cropTop != mCropInfo.cropTop || cropRight != mCropInfo.cropRight ||
                cropBottom != mCropInfo.cropBottom) {
                mCropInfo = new CropInfo();
                mCropInfo.widthBase = widthBase;
                mCropInfo.heightBase = heightBase;
                mCropInfo.cropLeft = cropLeft;
                mCropInfo.cropTop = cropTop;
                mCropInfo.cropRight = cropRight;
                mCropInfo.cropBottom = cropBottom;
                needFlush = true;
            }
        } else {
            if (mCropInfo != null) {
                needFlush = true;
                mCropInfo = null;
            }
        }
        if (needFlush) {
            Logger.i("YYVideo", "crop info " + mCropInfo);
            if (mVideoStatusListener != null) {
                // crop info changed
                mVideoStatusListener.onVideoStatusChange(5024);
            }
            needRedraw = true;
        }

        needFlush = false;
        // Out-of-range bytes are ignored, and a flag change to NONE is stored without a
        // notification.
        if (mOrientationFlag.ordinal() != orientationFlag && orientationFlag >= 0 &&
                orientationFlag < OrientationFlag.values().length) {
            Logger.i("YYVideo", "orientation flag " + orientationFlag);
            mOrientationFlag = OrientationFlag.values()[orientationFlag];
            if (orientationFlag != OrientationFlag.NONE.ordinal()) {
                needFlush = true;
            }
        }

        if (mOrientation.ordinal() != orientation && orientation >= 0 && orientation < Orientation.values().length) {
            Logger.i("YYVideo", "orientation " + orientation);
            needFlush = true;
            mOrientation = Orientation.values()[orientation];
        }
        if (needFlush && mVideoStatusListener != null) {
            // orientation or orientation flag changed
            mVideoStatusListener.onVideoStatusChange(5025, orientation, orientationFlag);
        }

        // A mode change to NONE redraws but is not reported.
        if (mStreamRenderMode.ordinal() != renderMode && renderMode >= 0 && renderMode < RenderMode.values().length) {
            mStreamRenderMode = RenderMode.values()[renderMode];
            Logger.i("YYVideo", "render mode " + renderMode);
            if (renderMode != RenderMode.NONE.ordinal()) {
                if (mVideoStatusListener != null) {
                    // render mode changed
                    mVideoStatusListener.onVideoStatusChange(5031, renderMode);
                }
            }
            needRedraw = true;
        }
        // Only the single show view is refreshed here.
        if (needRedraw && mShowViewGles20Render != null) {
            mShowViewGles20Render.updateDisplay();
            mShowViewGles20Render.updateVertexBuffer();
        }
    }

    public CropInfo getCropInfo() {
        return mCropInfo;
    }

    public Pair<Orientation, OrientationFlag> getOrientation() {
        return new Pair<Orientation, OrientationFlag>(mOrientation, mOrientationFlag);
    }

    public int getVideoMixInfo() {
        return mVideoMixInfo;
    }

    public void setDisplayOrientation(Orientation orientation) {
        if (mDisplayOrientation != orientation) {
            mDisplayOrientation = orientation;
            if (mShowViewGles20Render != null) {
                mShowViewGles20Render.updateDisplay();
                mShowViewGles20Render.updateVertexBuffer();
            }
        }
    }

    /**
     * Read for each captured frame, so a change applies from the next frame.
     */
    public void enableFrontCameraMirrorImage(boolean enable) {
        if (mFrontCameraMirrorImage != enable) {
            mFrontCameraMirrorImage = enable;
        }
    }

    /**
     * portrait is forced on and upsideDown off, which also makes the capture size getters return
     * the capture size unswapped.
     */
    public void startScreenCapture() {
        portrait = true;
        upsideDown = false;

        if (mShowView != null) {
            mShowView.requestRender();
        }
        AutoToucherWrapper.bigo_closeAutoToucher();
        mScreenCaptureController.startCapture();
    }
    
    public void stopScreenCapture() {
        mScreenCaptureController.stopCapture();
    }

    /**
     * Sets the screen-capture format. The pending buffer is replaced with a 1280x720 I420 buffer
     * when none exists or the new area exceeds the last capture area. Its chroma region, bytes
     * 921600 onward and 460800 of them, is then set to 0x80.
     */
    public void setScreenCaptureFormat(int width, int height, int rotation, Orientation orientation, CropInfo cropInfo) {
        mScreenCaptureController.setCaptureFormat(width, height, rotation, orientation, cropInfo);
        if (null == glRenderData || (width * height > mCaptureWidth * mCaptureHeight)) {
            glRenderData = new RenderData();
            glRenderData.imageYuvData = ByteBuffer.allocateDirect(1280 * 720 * 3 / 2);
        }
        YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)0x80, 1280 * 720, 640 * 720);
        mCaptureWidth = width;
        mCaptureHeight = height;
    }
    
    public void onCaptureData(Image image) {
        mScreenCaptureController.onCaptureData(image);
    }

    /**
     * Collects the stack of every other thread whose trace mentions this package or either handler
     * thread name.
     */
    public String getStackTrace() {
        StringBuilder stackTraceBuffer = new StringBuilder();

        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

        for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
            if (Thread.currentThread() == entry.getKey()) {
                continue;
            }

            StringBuilder traceBuffer = new StringBuilder();

            traceBuffer.append(entry.getKey()).append('\n');

            for (StackTraceElement trace : entry.getValue()) {
                traceBuffer.append("  ").append(trace).append('\n');
            }
            if (traceBuffer.toString().contains("com.ralbevan.mobile")
                    || traceBuffer.toString().contains("YYVideo Handler Thread")
                    || traceBuffer.toString().contains("YYMedia Handler Thread")) {
                stackTraceBuffer.append(traceBuffer);
            }
        }

        return stackTraceBuffer.toString();
    }

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mOnVideoPlaySmoothStatusListener = listener;
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mVideoPlaySmoothStatus;
    }

    /**
     * Pushes an interactive layout. The map is copied into parallel arrays in iteration order and,
     * under mUserInfoLock, into mInteractiveUserInfos. The layout is then sent to the native
     * engine, and the views redraw if a stream is playing.
     */
    public void setInteractiveUids(Map<Integer, InteractiveUserInfo> uids, short widthBase, short heightBase, long albumHostUid) {
        int size = uids.size();
        int[] infoUids = new int[size];
        long[] videoIds = new long[size];
        short[] left = new short[size];
        short[] top = new short[size];
        short[] right = new short[size];
        short[] bottom = new short[size];
        short[] orientation = new short[size];
        int i = 0;

        mUserInfoLock.lock();
        try {
            mInteractiveUserInfos.clear();
            for (Map.Entry<Integer, InteractiveUserInfo> entry : uids.entrySet()) {
                infoUids[i] = entry.getKey();

                InteractiveUserInfo userInfo = entry.getValue();
                videoIds[i] = userInfo.uid;
                left[i] = userInfo.left;
                top[i] = userInfo.top;
                right[i] = userInfo.right;
                bottom[i] = userInfo.bottom;
                orientation[i] = userInfo.orientation;

                i++;
                mInteractiveUserInfos.add(userInfo);
            }

            mWidthBase = widthBase;
            mHeightBase = heightBase;
        } finally {
            mUserInfoLock.unlock();
        }

        JniProxyHolder.proxy.yyvideo_setInteractiveUids(infoUids, videoIds, left, top, right, bottom, orientation, widthBase, heightBase, albumHostUid);

        if (mVideoPlaying) {
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
        }
    }
    /**
     * Adds a watermark for the local user. It decodes the bitmap from assets or a file and sizes
     * the target view from the local user's rectangle when an interactive layout exists, or from
     * the base size otherwise. The pixels and box are then sent to the native engine. Non-positive
     * maxWidth or maxHeight fall back to the bitmap size. Returns 0, or -1 when decoding or
     * reading the asset fails.
     */
    public int addWatermark(String path, int x, int y, int maxWidth, int maxHeight) {
        try {
            long uid = mVideoId.uid;
            BitmapFactory.Options options = new BitmapFactory.Options();

            // "/assets/" paths are read from the app assets, other paths from the file system
            Bitmap watermarkBmp = path.startsWith("/assets/")
                    ? BitmapFactory.decodeStream(mContext.getResources().getAssets().open(path.substring("/assets/".length())),
                    null, options)
                    : BitmapFactory.decodeFile(path, options);
            if (watermarkBmp == null) {
                return -1;
            }
            // copyPixelsToBuffer writes the raw pixels, 4 bytes each for the default ARGB_8888
            // decode.
            ByteBuffer decodedBuffer = ByteBuffer.allocate(watermarkBmp.getByteCount());
            watermarkBmp.copyPixelsToBuffer(decodedBuffer);

            // If the local uid is missing from a non-empty layout, the view size stays 0x0.
            int viewWidth = 0, viewHeight = 0;
            int userCount = mInteractiveUserInfos.size();
            if (userCount > 0) {
                for (InteractiveUserInfo user : mInteractiveUserInfos) {
                    if (user.uid == uid) {
                        viewWidth = user.right - user.left;
                        viewHeight = user.bottom - user.top;
                        break;
                    }
                }
            } else {
                viewWidth = mWidthBase;
                viewHeight = mHeightBase;
            }

            if (maxWidth <= 0) {
                maxWidth = watermarkBmp.getWidth();
            }

            if (maxHeight <= 0) {
                maxHeight = watermarkBmp.getHeight();
            }

            Logger.e("YYVideo", "addWatermark viewWidth : " + viewWidth + " viewHeight " + viewHeight
                    + " bitmap size: " + maxWidth + " x " + maxHeight + " uid :" + uid
                    + " (" + x + "," + y + "),(" + (x + maxWidth) + "," + (y + maxHeight) + ")");
            JniProxyHolder.proxy.yyvideo_addWaterMark(decodedBuffer.array(), watermarkBmp.getWidth(), watermarkBmp.getHeight(),
                    viewWidth, viewHeight, x, y, x + maxWidth, y + maxHeight, Orientation.PORTRAIT.ordinal(), uid);
            watermarkBmp.recycle();
            mAddedWatermark = true;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public int removeWaterMark() {
        if (mAddedWatermark) {
            long uid = mVideoId.uid;
            Logger.e("YYVideo", "removeWaterMark uid: " + uid);
            JniProxyHolder.proxy.yyvideo_removeWaterMark(uid);
            mAddedWatermark = false;
            return 0;
        }

        return -1;
    }

    public void clearFirstVideoFrameFlag(long videoId) {
        JniProxyHolder.proxy.yyvideo_clearFirstVideoFrameFlag(videoId);
    }
    public void setFaceNumCallback(FaceNumCallback cb) {
        getFaceNumResultCB = cb;
    }
    /**
     * Needs a callback set first. While the effect render is idle, the answer comes from the next
     * landscape camera frame.
     */
    public void getFaceNum() {
        if (mEffectRender.isEffectRenderWorking()) {
            getFaceNumResultCB.onEvent(mEffectRender.getFaceNumRender());
        } else {
            getFaceNumFlag = true;
        }
    }

    /**
     * Debug dump; does nothing unless dumpVideoFrame is true.
     */
    public  static final void writeYuv(byte[] data, String nameStr) {
        if (!dumpVideoFrame) {
            return;
        }

        FileOutputStream fos = null;
        try {
            File dd = new File("/sdcard/pic/"+nameStr);
            fos = new FileOutputStream(dd);
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void printArray(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            byte value = b[i];
        }
    }

    /**
     * Clears the bound framebuffer to opaque black, then draws the texture with the custom filter.
     */
    private void drawWithTexture(int Texture) {
        int[] texture = new int[1];
        texture[0] = Texture;
        mCustomRenderFilter.useProgram();
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mCustomRenderFilter.draw(texture, null, null, 0);
        mCustomRenderFilter.unUseProgram();
    }

    /**
     * fps examples: 60 becomes 30, 0 becomes -1 and 24 stays 24.
     */
    private void setConfigEncParam(int resolution, int fps, boolean forceOpen) {
        resolution = getResoultionTypeWidthOrientation(mUserSetVideoCaptureOrientation, resolution);
        Logger.i("YYVideo", "set maxVideoEncoderConfiguration:" + resolution + " ,maxFrameRate:" + fps);
        mMaxCaptureFrameRate = fps <= 0 ? -1: fps > 30? 30: fps;
        JniProxyHolder.proxy.yyvideo_setConfigEncParam(resolution, mMaxCaptureFrameRate, forceOpen);
    }

    /**
     * Adapts the type to the capture orientation, adopts its size as the preferred encode size
     * when that size is valid, then hands the type to native.
     */
    private void selectResolutionType(int priorResolutionType, boolean forceCaptureFormat) {
        priorResolutionType = getResoultionTypeWidthOrientation(mUserSetVideoCaptureOrientation, priorResolutionType);
        int resolcutionSize = JniProxyHolder.proxy.yyvideo_getConfigResolutionSize(priorResolutionType);
        int w = resolcutionSize >> 16;
        int h = resolcutionSize&0xffff;
        Logger.i("YYVideo", "setConfigResolutionType " + priorResolutionType + " width " + w + " height " + h);

        if (w > 0 && h > 0) {
            mPreferEncodeWidth = w;
            mPreferEncodeHeight = h;
        }

        JniProxyHolder.proxy.yyvideo_setConfigResolutionType(priorResolutionType, forceCaptureFormat);
    }
    /**
     * imageDataLock is reentrant, so this also works when called from invalidLayoutParams, whose
     * callers already hold it.
     */
    private void requstAllSubRender() {
        try {
            imageDataLock.lock();

            for (Map.Entry<Long, MultiViewRenderCanvas> entry : glSurfaceViewMap.entrySet()) {
                entry.getValue().mGLSurfaceView.requestRender();
            }
        } finally {
            imageDataLock.unlock();
        }
    }

    /**
     * Compares the dot-separated release string with 5.1.0 part by part and returns true only when
     * the release is strictly newer. Examples: 6.0 gives true, while 5.1 and 5.0.2 give false.
     * Strings that cannot be parsed, or a fourth part reached after three equal ones, throw and
     * fall back to SDK_INT above 22.
     */
    private boolean detectCamera2Support() {
        final int[] LOLLIPOP_VERSION = new int[] {5, 1, 0};
        String[] parts = Build.VERSION.RELEASE.split("\\.");
        try {
            for (int i = 0; i < parts.length; ++i) {
                int versionPart = Integer.parseInt(parts[i]);
                if (versionPart > LOLLIPOP_VERSION[i]) {
                    return true;
                }

                if (versionPart < LOLLIPOP_VERSION[i]) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            Logger.e("YYVideo", "failed to parse Build.VERSION.RELEASE:\t" + Build.VERSION.RELEASE, e);
            if (Build.VERSION.SDK_INT > 22){
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    private boolean isDeprecatedCustomCapture() {
        return mCustomCaptureCtrl == mCameraCtrl;
    }
    
    private boolean isNewCustomCaptureEnable() {
        return mCustomVideoCaptureEnable;
    }

    /**
     * Sets up the counters, the screen-capture controller, layout defaults and the debug fps
     * printer. bind() must still be called before use.
     */
    public YYVideo(Context context, AppType appType, boolean enableDumpFpsForDebug) {
        mBlackFrameCounter = new AtomicInteger(0);
        mOtherFrameCounter = new AtomicInteger(0);
        mInitAROnCameraThread = false;
        ScreenCaptureController.ScreenCaptureCallback screenCaptureCallback;
        mCallback = screenCaptureCallback = new ScreenCaptureController.ScreenCaptureCallback() {
            @Override
            public void onCaptureFrame(byte[] data, int width, int height) {
                if (AutoToucherWrapper.IsBlackFrame(data, width, height, BLACK_LEVEL, BLACK_RATIO)) {
                    mBlackFrameCounter.incrementAndGet();
                } else {
                    mOtherFrameCounter.incrementAndGet();
                }
            }
        };
        mScreenCaptureController = new ScreenCaptureController(screenCaptureCallback);
        mOnVideoPlaySmoothStatusListener = null;
        mVideoPlaySmoothStatus = false;
        mUserInfoLock = new ReentrantLock();
        mHeightBase = 1280;
        mInteractiveUserInfos = new ArrayList<>();
        mAddedWatermark = false;
        getFaceNumFlag = false;

        this.mEnableDumpFpsForDebug = enableDumpFpsForDebug;
        this.mContext = context;
        JniProxyHolder.proxy.currentAppType = appType;
        if (this.mEnableDumpFpsForDebug) {
            mEncodeFps = FPSPrinterFactory.getFpsPrinterByTag("enc");
        }

    }

    /**
     * Keeps the last face's rectangle as the metering area; an empty face array leaves it
     * unchanged.
     */
    @TargetApi(14)
    public class FaceDetectionListener implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera cam) {
            if (cam == null) {
                return;
            }
            for (int i = 0; i < faces.length; i++) {
                Rect r = faces[i].rect;
                Rect rect = new Rect(r.left, r.top, r.right, r.bottom);
                mMeteringArea = rect;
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
    /**
     * Current time from the native clock, in milliseconds.
     */
    static public long getSdkTimeStamp() {
        return YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
    }

    /**
     * Creates the single-view pair if missing. The pending buffer is 1280x720 I420, 1382400 bytes,
     * with chroma bytes 921600 onward set to 128 over zero luma, so an undrawn frame is black. The
     * show buffer is marked rendered.
     */
    private void initRenderData() {
        imageDataLock.lock();

        try {
            if (glRenderData == null) {
                glRenderData = new RenderData();
                glRenderData.imageYuvData = ByteBuffer.allocateDirect(1382400);
                
                YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)128, 921600, 460800);
            }
        } finally {
            imageDataLock.unlock();
        }

        renderLock.lock();

        try {
            if (glRenderDataToShow == null) {
                glRenderDataToShow = new RenderData();
                glRenderDataToShow.imageYuvData = ByteBuffer.allocateDirect(1382400);
                glRenderDataToShow.rendered = true;
            }
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Rebuilds the layout from the registered views: one seat per view in map order, each at the
     * origin with its view's size. The base grows to the largest view but never shrinks, and
     * callers must hold imageDataLock. Example: views of 540x960 and 720x1280 give seats 0 and 1
     * and keep the base at 720x1280.
     */
    private void invalidLayoutParams()
    {
        int size = glSurfaceViewMap.size();
        int[] seatIds = new int[size];
        long[] uids = new long[size];
        short[] xs = new short[size];
        short[] ys = new short[size];
        short[] widths = new short[size];
        short[] heights = new short[size];
        short[] orientations = new short[size];
        int i =0;
        mInteractiveUserInfos.clear();
        for (Map.Entry<Long, MultiViewRenderCanvas> entry : glSurfaceViewMap.entrySet()) {
            InteractiveUserInfo info = new InteractiveUserInfo();
            
            GLSurfaceView view = entry.getValue().mGLSurfaceView;
            seatIds[i] = i;
            uids[i] = info.uid = entry.getKey();
            xs[i] = info.left = 0;
            ys[i] = info.top = 0;
            widths[i] = info.right = (short)view.getWidth();
            heights[i] = info.bottom = (short)view.getHeight();
            orientations[i] = info.orientation = 0;
            info.renderMode = entry.getValue().mRenderMode;

            i++;
            
            if (view.getWidth() > mWidthBase)
            {
                mWidthBase = (short)view.getWidth();
            }
            if (view.getHeight() > mHeightBase)
            {
                mHeightBase = (short)view.getHeight();
            }
            
            mInteractiveUserInfos.add(info);
           

            Logger.info("YYVideo", "onSurfaceChanged: seatIds (" + 0 + "," + 0 + "," + view.getWidth() + "," + view.getHeight() + ")");
        }


        JniProxyHolder.proxy.yyvideo_setInteractiveUids(seatIds, uids, xs, ys, widths, heights, orientations, mWidthBase, mHeightBase,0);
        requstAllSubRender();

    }
    
    /**
     * Creates the uid's pending and show buffers when they are missing, each 1382400 bytes; the
     * pending buffer has its chroma set to 128.
     */
    private void initRenderMapData(Long uid) {
        imageDataLock.lock();
        try {
            if (!renderDataMap.containsKey(uid)) {
                RenderData renderData = new RenderData();
                renderData.imageYuvData = ByteBuffer.allocate(1382400);
                
                YYVideoJniProxy.fillByteBuffer(renderData.imageYuvData, (byte)128, 921600, 460800);
                renderDataMap.put(uid, renderData);
            }
        } finally {
            imageDataLock.unlock();
        }

        renderLock.lock();
        try {
            if (!renderDataToShowMap.containsKey(uid)) {
                RenderData renderDataToShow = new RenderData();
                renderDataToShow.imageYuvData = ByteBuffer.allocateDirect(1382400);
                renderDataToShow.rendered = true;
                renderDataToShowMap.put(uid, renderDataToShow);
            }
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * uid 0 is PREVIEW_UID, used for the single show view.
     */
    private GLES20ImageRender genGLES20ImageRender(boolean useAssetShader) {

        return genGLES20ImageRender(0, useAssetShader);
    }

    /**
     * Wires the shared locks and listeners into a new render. Its render-mode getter looks the uid
     * up in mInteractiveUserInfos under mUserInfoLock and falls back to CENTER_CROP.
     */
    private GLES20ImageRender genGLES20ImageRender(long uid, boolean useAssetShader) {
        return new GLES20ImageRender(uid, useAssetShader, renderLock, imageDataLock, mBGDataLock,
                updateRenderUserInfoCallback, prepareRenderDataListener, notifyDrawEventListener, () -> mIsHost, new GLES20ImageRender.ICameraPropertyGetter() {
            @Override
            public boolean isFrontCamera() {
                return mFrontCamera;
            }

        })
                .setRenderModeGetter(new IRenderModeGetter() {
                    @Override
                    public RenderMode get(long uid) {
                        RenderMode ret = RenderMode.CENTER_CROP;

                        try {
                            mUserInfoLock.lock();

                            if (mInteractiveUserInfos != null) {
                                for (InteractiveUserInfo info : mInteractiveUserInfos) {
                                    if (info.uid == uid) {
                                        ret = info.renderMode;
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // fall back to the mode found so far
                        } finally {
                            mUserInfoLock.unlock();
                        }

                        return ret;
                    }
                });
    }

    /**
     * True when config allows face beautify and the reported maximum CPU frequency is at least
     * 1000000 or unknown (negative). Example: 800000 gives false and -1 gives true.
     */
    private boolean isFaceBeautifyUsableInternal(int width, int height) {
        final int cpuCore = CPUFeatures.getCoreCount();
        final int frequency = CPUFeatures.getMaxFrequency();
        boolean isHighEnd = SdkEnvironment.CONFIG.faceBeautifyEnabled && (frequency >= 1000000 || frequency < 0);

        Logger.info("YYVideo", "cpu core = " + cpuCore + ", frequency = " + frequency + ", use = " + isHighEnd);
        return isHighEnd;
    }

    /**
     * Runs once per camera session. Three FrameInfo objects rotate: pullFrame gives the render the
     * newest captured frame and puts the cached one in its slot. pushFrame puts a frame into the
     * beautify threads' input slot for encoding and caches the displaced one for the next pull.
     */
    private boolean initEffectRender() {
        if (mInitAROnCameraThread) {
            Logger.warn("YYVideo", "[initEffectRender] init yet");
            return true;
        }
        Logger.info("YYVideo", "[initEffectRender] begin ");
        EffectRender.IFrameInfoTransfer frameTransfer = new EffectRender.IFrameInfoTransfer() {
            // previous frameToBeProcessed, reused as the next frameToBeRendered
            private FrameInfo mCachedRenderData = new FrameInfo();

            @Override
            public FrameInfo pullFrame() {
                effectRenderLock.lock();
                FrameInfo frame;
                try {
                    // With no new frame there is nothing to render.
                    if (!frameToBeRendered.isNew) {
                        return null;
                    }
                    frame = frameToBeRendered;
                    frameToBeRendered = mCachedRenderData;
                    // Two pulls without a push leave no cached frame, so a fresh one is made.
                    if (frameToBeRendered == null) {
                        frameToBeRendered = new FrameInfo();
                    }
                    mCachedRenderData = null;
                } finally {
                    effectRenderLock.unlock();
                }
                return frame;
            }

            @Override
            public void pushFrame(FrameInfo frame) {
                beautifyInputLock.lock();
                try {
                    FrameInfo previous = frameToBeProcessed;
                    frameToBeProcessed = frame;
                    mCachedRenderData = previous;
                    beautifyInput.signal();
                } finally {
                    beautifyInputLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
            }
        };
        // Reports a render environment failure as OP_RENDER_ENV_INIT_FAILED and passes fps on to
        // mRenderStatusListener.
        RenderStatusCallback statusCallback = new RenderStatusCallback() {
            @Override
            public void envInitFailed() {
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    listener.onVideoStatusChange(17000);
                }
            }

            @Override
            public void informRenderFps(int fps) {
                RenderStatusListener listener = mRenderStatusListener;
                if (listener != null) {
                    listener.informRenderFps(fps);
                }
            }
        };
        mEffectRender.init(frameTransfer, statusCallback, mEnableDumpFpsForDebug);
        mInitAROnCameraThread = true;
        Logger.info("YYVideo", "[initEffectRender] end ");
        return true;
    }

    private void releaseEffectRender() {
        Logger.info("YYVideo", "releaseEffectRender");
        mInitAROnCameraThread = false;
        mEffectRender.release(mShouldClearLutParams);
    }

    // compares the first count entries; the first array must have exactly count entries
    private static boolean arrayEquals(long[] first, long[] second, int count) {
        // Example: mBlendUids of length 9 against count 2 is unequal at once.
        boolean equal = first.length == count;
        if (equal) {
            for (int i = 0; i < count; i++) {
                if (first[i] != second[i]) {
                    return false;
                }
            }
        }
        return equal;
    }
    /**
     * Fills a 16-byte buffer from the native engine; getSecSalt does the same with another native
     * call.
     */
    public static byte[] getSecKeys() {
        byte[] arrKeyBuf = new byte[16];
        JniProxyHolder.proxy.yyvideo_getAesSecKey(arrKeyBuf);
        return arrKeyBuf;
    }

    public static byte[] getSecSalt() {
        byte[] arrSaltBuf = new byte[16];
        JniProxyHolder.proxy.yyvideo_getAesSalt(arrSaltBuf);
        return arrSaltBuf;
    }

    /**
     * Ordinals are sent to native in playRecorderStart.
     */
    public enum VideoWatermarkRageType {
        RANGE_ALL_TIME,
        RANGE_FADE_OUT,
        RANGE_SHOW_SUBTITLE
    }
    private static <T extends Throwable> RuntimeException rethrow$(Throwable x) throws T { throw (T)x; }

    /**
     * Two of these run per camera session. Each takes the pending frame under the input lock,
     * swaps in its own spare buffer and takes the next sequence number. Smoothing then runs
     * outside any lock, in parallel with the other thread, and encoding waits until its number is
     * next, so frames are encoded in the order they were taken.
     */
    public class BeautifyThread extends Thread {
        public int id = -1;
        public byte[] myData = null;
        public byte[] swapData = null;
        public long myTimestamp = 0;
        public boolean running = true;
        public int frameCounter = 0;
        public int currentSeq = 0;
        public boolean needMirrorImage = false;
        public boolean mirrorSwitched = false;
        public boolean needSmoothTouched = false;

        @Override
        public void run() {
            while (running) {
                beautifyInputLock.lock();
                int encWidth;
                int encHeight;
                int previewWidth;
                int previewHeight;
                try {
                    // The loop also covers spurious wakeups and frames already taken by the other
                    // thread.
                    while (!frameToBeProcessed.isNew) {
                        beautifyInput.await();
                    }
                    // isNew stays true, so the other thread also sees the end signal and exits.
                    if (frameToBeProcessed.endSignal)
                        break;
                    // Example: the slot's array A becomes this thread's, and the thread's old
                    // array B goes back to the slot, so the capture side has a buffer to swap
                    // with.
                    swapData = myData;
                    myData = frameToBeProcessed.data;
                    frameToBeProcessed.data = swapData;
                    myTimestamp = frameToBeProcessed.timestampPass2Encoder;
                    frameCounter = frameToBeProcessed.frameCounter;
                    encWidth = frameToBeProcessed.width;
                    encHeight = frameToBeProcessed.height;
                    previewWidth = frameToBeProcessed.encWidthForShow;
                    previewHeight = frameToBeProcessed.encHeightForShow;
                    frameToBeProcessed.isNew = false;

                    // Each thread tracks its own previous mirror state.
                    mirrorSwitched = needMirrorImage != frameToBeProcessed.needMirror;
                    needMirrorImage = frameToBeProcessed.needMirror;
                    needSmoothTouched = frameToBeProcessed.needSmoothTouched;
                    // Numbers are taken under the same lock that hands out frames, so their order
                    // is the order in which frames were taken.
                    currentSeq = beautifyNextSeqProcess++;
                } catch (Exception e) {
                    //if the exception happen, ignore it
                    continue;
                } finally {
                    beautifyInputLock.unlock();
                }

                byte[] data = myData;
                if (needSmoothTouched) {
                    AutoToucherWrapper.bigo_touchimageWithStrength(data, encWidth, encHeight, id,
                            mSmoothStrength);
                }
                while (true) {
                    beautifyOutputLock.lock();
                    boolean isExceptionHappen = false;
                    try {
                        // A number already output means there is nothing to encode.
                        if (currentSeq < beautifyNextSeqOutput) {
                            break;
                        }
                        while (currentSeq > beautifyNextSeqOutput) {
                            beautifyOutput.await();
                        }

                        // The first unmuted encode opens a duration span.
                        if (!mIsVideoMuted && !mVideoStarted.getAndSet(true)) {
                            mLastVideoStartTs = SystemClock.uptimeMillis();
                        }
                        // The encoder skips camera frames while muted or while the newer custom
                        // capture is feeding frames.
                        boolean bSkipEncoder = mIsVideoMuted || isNewCustomCaptureEnable();
                        int encodeResult = JniProxyHolder.proxy.yyvideo_encode(data, encWidth, encHeight, myTimestamp,
                                mFrontCamera && !needMirrorImage, bSkipEncoder,
                                0,
                                Orientation.PORTRAIT.ordinal(),
                                JniProxyHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() :
                                        OrientationFlag.STREAM_ORIENTATION.ordinal(),
                                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, needMirrorImage, false);
                        // For a host, the encode result becomes the mix info, the ROI output
                        // becomes crop and orientation, and the frame is copied into glRenderData
                        // as preview data for the views.
                        if (mIsHost) {
                            YYVideo.this.setVideoMixInfo(encodeResult, 0, mBlendUids);
                            YYVideo.this.setCropInfoOrientation(roiAndOrientationOutput[0], roiAndOrientationOutput[1],
                                    roiAndOrientationOutput[2], roiAndOrientationOutput[3],
                                    roiAndOrientationOutput[4], roiAndOrientationOutput[5],
                                    (byte) roiAndOrientationOutput[6],
                                    (byte) (JniProxyHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() :
                                            OrientationFlag.STREAM_ORIENTATION.ordinal()),
                                    (byte) (JniProxyHolder.proxy.fixGameOrientation ? RenderMode.CENTER_CROP.ordinal() :
                                            RenderMode.NONE.ordinal()));
                            // Example: 720x1280 gives 1382400 bytes.
                            int yuvSize = encWidth * encHeight * 3 / 2;
                            imageDataLock.lock();
                            try {
                                if (glRenderData == null || glRenderData.imageYuvData == null
                                        || glRenderData.imageYuvData.capacity() < yuvSize) {
                                    glRenderData = new RenderData();
                                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(yuvSize);
                                }
                                glRenderData.imageYuvData.position(0);
                                glRenderData.imageYuvData.put(data, 0, yuvSize);
                                glRenderData.preview = true;
                                glRenderData.rendered = false;
                                glRenderData.width = encWidth;
                                glRenderData.height = encHeight;
                                glRenderData.encWidthForShow = previewWidth;
                                glRenderData.encHeightForShow = previewHeight;
                                glRenderData.isBt709 = false;
                                glRenderData.isFullRange = true;
                                glRenderData.mNeedMirrored = needMirrorImage;
                                glRenderData.mMirrorSwitched = mirrorSwitched;
                            } finally {
                                imageDataLock.unlock();
                            }
                            if (mShowView != null) {
                                mShowView.requestRender();
                            }

                            TextureViewRender renderer = mRender;
                            if (renderer != null) {
                                renderer.requestRender();
                            }
                        }
                        // Advancing and signalling lets the thread holding the next number
                        // proceed; with two threads, at most one is waiting.
                        beautifyNextSeqOutput++;
                        beautifyOutput.signal();
                    } catch (Exception e) {
                        Logger.info("YYVideo", "throws exception", e);
                        isExceptionHappen = true;
                    } finally {
                        // When debugging, fps is printed on every attempt.
                        if (mEnableDumpFpsForDebug) {
                            mEncodeFps.printFps();
                        }
                        beautifyOutputLock.unlock();
                    }
                    // on failure the same frame is retried
                    if (!isExceptionHappen) {
                        break;
                    }
                }
            }
            Logger.error("BEAUTIFY", "Thread " + id + " end");
        }
    }

    /**
     * Camera frame callback. Each frame in cameraBufData goes through the permission check,
     * scaling to the capture size, a wait for the first non-black frame, black-frame counting,
     * rotation to upright, optional mirroring and the observer. It then goes to the effect render
     * or to the beautify threads.
     */
    public class Yuv420pFrameProcessor implements ICamera.FrameProcessor {
        private boolean firstNormalImageArrived = false;
        /**
         * Starts at 1 and stops counting at 11; frame 1 sets the preview-drawn notification.
         */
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

        /**
         * Retries with a wider preview: setting the minimum width to the current width makes the
         * selector pick a strictly wider size. Once the selector has set it to Integer.MAX_VALUE,
         * OP_CAMERA_OPEN_ERROR is reported instead.
         */
        @Override
        public void onEmptyFrame() {
            Logger.info("YYVideo", "empty preview frame data");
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
            // Grows the buffer to the raw frame's I420 size and keeps a larger one.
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

        /**
         * Hands the frame over by swapping arrays: the slot gets the current working buffer, and
         * cameraBufData takes the slot's old one for the next frame. Must be called with the
         * slot's lock held.
         */
        private void updateFrameInfo(FrameInfo frame, long timeStamp, int width, int height, boolean isMirrored, boolean hasTouched) {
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
                // Example: if the first ten frames are all zero bytes, OP_CAMERA_OPEN_ERROR is
                // reported once; a single non-zero byte ends the check as granted.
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
                if (mFramesChecked == 10 && !mCameraGranted
                        && mVideoStatusListener != null) {
                    mVideoStatusListener.onVideoStatusChange(5007);
                }
            }
            // scale the raw camera frame to the capture size
            if (mCameraRawWidth != mCaptureWidth
                    || mCameraRawHeight != mCaptureHeight) {

                // The region fields select the part of the raw frame that is scaled.
                if (mTransformedData == null
                        || mTransformedData.length < mCaptureWidth * mCaptureHeight * 3 / 2) {
                    mTransformedData = new byte[mCaptureWidth * mCaptureHeight * 3 / 2];
                }
                VideoTransform.scale(cameraBufData, mCameraRawWidth, mCameraRawHeight, mCameraRawRegionWidth,
                        mCameraRawRegionHeight, mTransformedData, mCaptureWidth, mCaptureHeight);
                byte[] tmp = mTransformedData;
                mTransformedData = cameraBufData;
                cameraBufData = tmp;
            }
            writeYuv(nv21, " scale-1 " + (mCamera == null ? 0 : mCamera.getCaptureFrameNum()) + ".yuv");

            cameraLock.lock();
            try {
                // Frames arriving after the default camera was released are dropped.
                if (mCameraCtrl == mDefaultCaptureCtrl && mCamera == null) {
                    return;
                }
                mThisPreviewTimeStamp = JniProxyHolder.proxy.yyvideo_get_millisecond_timestamp();
                JniProxyHolder.proxy.yyvideo_incCameraFrameCount();
                // Only the first frame raises the preview-drawn notification.
                if (frameCounter <= 10) {
                    if (1 == frameCounter) {
                        mPreviewDrawnNotify = true;
                    }
                    ++frameCounter;
                }
                // Until the first usable frame, all-black frames (zero luma with chroma -128) and
                // frames with all-zero chroma are dropped. Custom capture skips this check.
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
                // After rotation, landscape frames swap width and height, so these hold the size
                // actually sent.
                int newWidth = mCaptureWidth;
                int newHeight = mCaptureHeight;
                boolean isBlackFrame = AutoToucherWrapper.IsBlackFrame(cameraBufData, newWidth, newHeight,
                        BLACK_LEVEL, BLACK_RATIO);
                if (isBlackFrame) {
                    mBlackFrameCounter.incrementAndGet();
                } else {
                    mOtherFrameCounter.incrementAndGet();
                }

                // Portrait upside down is flipped in place. Landscape rotates by 90, or by 270
                // when upside down, into a scratch buffer that is then swapped in.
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
                    // A pending face-count request is answered from this landscape frame.
                    if (getFaceNumFlag) {
                        getFaceNumResultCB.onEvent(mEffectRender.getFaceNumNone(newWidth, newHeight, 1, cameraBufData));
                        getFaceNumFlag = false;
                    }
                }
                final boolean mirrorImage = mFrontCameraMirrorImage;
                if (mFrontCamera && mirrorImage) {
                    VideoTransform.convertMirroredImageYv12(cameraBufData, newWidth, newHeight);
                }
                if (mVideoFrameObserver != null) {
                    mVideoFrameObserver.onCaptureVideoFrame(cameraBufData, 0, newWidth, newHeight, cameraBufData.length, 0, SystemClock.elapsedRealtime());
                }
                // Routes the frame. While the effect render works, CPU smoothing runs here and the
                // render gets the frame; otherwise the beautify threads get it and do the
                // smoothing. renderChanged tells the receiver that routing switched.
                final boolean effectRenderWorking = mEffectRender.isEffectRenderWorking();
                final boolean renderChanged = (lastFrameIsRender != effectRenderWorking);
                lastFrameIsRender = effectRenderWorking;
                if (lastFrameIsRender) {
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
                    // The effect render mirrors front-camera frames that were not mirrored here.
                    mEffectRender.setImageMirrored(mFrontCamera && !mirrorImage);
                    mEffectRender.requestRender();
                } else {
                    beautifyInputLock.lock();
                    try {
                        updateFrameInfo(frameToBeProcessed, mThisPreviewTimeStamp, newWidth, newHeight, mirrorImage,
                                mEnableFaceBeauty && mSmoothStrength != 0);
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

    /**
     * Default controller for the device camera. It opens the camera on the handler thread,
     * configures size, format, focus, torch and antibanding, starts preview and the beautify
     * threads, and tears all of it down on release.
     */
    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {
        /**
         * Re-triggers auto focus every ten seconds on the handler thread while enabled; stop
         * removes the pending post.
         */
        public class AutoFocusTask implements Runnable {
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
         * Releases the camera, then reopens it. An invalid index retries once with index 0. The
         * result of the open is returned, or true when the fallback also throws or the index was
         * already 0.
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

        /**
         * Under cameraLock it stops the monitor and the periodic focus, detaches the frame
         * processor before stopPreview so no frame enters the pipeline, and releases the camera.
         * It then ends and joins the beautify threads and releases the effect render.
         */
        private void doSafeReleaseCamera() {
            cameraLock.lock();

            try {
                JniProxyHolder.proxy.yyvideo_stopLowQualityMonitor();
                mAutoFocusTask.stop();
                if (mCamera != null) {
                    if (mUseAutoExposure) {
                        mCamera.stopFaceDetection();
                    }
                    mCamera.setFrameProcessor(mYuv420pEmptyFrameProcessor);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (Exception e) {
                Logger.warn("YYVideo", "release camera throws exception", e);
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
            } finally {
                mFrontCamera = false;
                mMatrix = null;
                cameraLock.unlock();
            }
            if (beautifyThreads[0] != null) {

                beautifyInputLock.lock();
                try {
                    // endSignal together with isNew wakes every waiting thread and makes each one
                    // exit.
                    frameToBeProcessed.endSignal = true;
                    frameToBeProcessed.isNew = true;
                    beautifyInput.signalAll();
                } finally {
                    beautifyInputLock.unlock();
                }
                Logger.info("BEAUTIFY", "end signal put");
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

        /**
         * On an invalid index, falls back once to the back camera, unless the back camera was the
         * index that failed.
         */
        @Override
        public boolean openCamera() {
            try {
                return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
            } catch (InvalidCameraIndexException e) {
                Logger.e("YYVideo",
                        "failed to open camera:\t" + mCameraIndex,
                        e
                );
                if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return false;
                }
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

        /**
         * Opens on the handler thread. From another thread it posts the open and waits up to four
         * seconds, and on timeout a release is posted. A failed post or an interrupt leaves
         * mCamera null.
         */
        private void openCamera(int cameraId) {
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

        /**
         * Works out the frame rotation. The display rotation, or the user capture orientation, is
         * combined with the sensor orientation: added for the front camera and subtracted for the
         * back. A configured forced orientation can replace the result. Example: a back sensor at
         * 90 with display 0 gives 90, landscape and not upside down. Fails and reports
         * OP_CAMERA_OPEN_ERROR when the sensor orientation is unknown.
         */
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
            if (mFrontCamera) {// compensate the mirror
                result = (orientation + degrees) % 360;
            } else {// 后置摄像头
                result = (orientation - degrees + 360) % 360;
            }
            AestronOrientation videoCaptureOrientation = null;
            int orientationType = -1;
            synchronized (mLightLock) {
                videoCaptureOrientation = mUserSetVideoCaptureOrientation;
                orientationType = mUserSetVideoCaptureOrientationType;
            }
            // a user-set capture orientation replaces the display rotation
            if (videoCaptureOrientation != null) {
                // Example: a front sensor at 270 with ORIENTATION_90 gives (270 + 90) % 360 = 0.
                if (mFrontCamera) {// compensate the mirror
                    result = (orientation + videoCaptureOrientation.ordinal() * 90) % 360;
                } else {
                    result = (orientation - videoCaptureOrientation.ordinal() * 90 + 360) % 360;
                }
                // A positive stored type is applied again, so the encode size follows the
                // orientation.
                if (orientationType > 0) {
                    setConfigResolutionType(orientationType);
                }
            }
            // configured orientation override: 0-3 front camera, 4-7 back camera
            if (!mFrontCamera) {
                // Values 4 to 7 force 0, 90, 180 or 270 for the back camera, and 0 to 3 do so for
                // the front.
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
            // Example: a front result of 270 becomes 90 before this rotate, and x is then negated.
            transformMatrix = new Matrix();
            transformMatrix.setRotate(result);
            transformMatrix.postScale(mFrontCamera ? -1 : 1, 1);
            return true;
        }

        /**
         * Lets the selector choose the preview size. A new capture size reallocates the pending
         * buffer when it exceeds 1280x720 pixels and refreshes both renders. The encode size,
         * beautify support and camera preview size are then updated. A null choice throws, and
         * openCamera turns that into a failed open.
         */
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
                    imageDataLock.lock();
                    try {
                        mCaptureWidth = actuallySize.width;
                        mCaptureHeight = actuallySize.height;

                        // Example: 1920x1080 is 2073600 pixels, so a 3110400-byte buffer with
                        // neutral chroma replaces the default one.
                        if (mCaptureWidth * mCaptureHeight > 921600) {
                            glRenderData = new RenderData();
                            glRenderData.imageYuvData = ByteBuffer.allocateDirect(mCaptureWidth * mCaptureHeight * 3 / 2);
                            YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte) -128, mCaptureWidth * mCaptureHeight, mCaptureWidth * mCaptureHeight / 2);
                            // With no show data yet (no view set, or after stopVideo) only the
                            // capture buffer is replaced; a smaller one is regrown when swapped in.
                            if (glRenderDataToShow != null)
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
                setCaptureSize();
                mCanEnableFaceBeauty = isFaceBeautifyUsableInternal(mCaptureWidth, mCaptureHeight);
                mCamera.configPreviewSize(mCameraRawWidth, mCameraRawHeight, mMaxCaptureFrameRate);
                Log.e("sdkfps", String.format("camera %d %d", mCaptureWidth, mCaptureHeight));
            } else {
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

        /**
         * Prefers continuous-video focus unless config asks for auto focus. Returns true when auto
         * mode was chosen, so the caller starts periodic refocus.
         */
        private boolean doWithFocusAndMetering() {
            boolean manuallyLineFocusNeeded = false;
            if (mCamera.isFocusSupported()) {
                mCameraSupportsAutoFocus = mCamera.isAutoFocusSupported();
                mCameraSupportsVideoContinuousFocus = mCamera.isVideoContinuousFocusSupported();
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
         * Opens and configures the camera under cameraLock. Open or configuration failures report
         * OP_CAMERA_OPEN_ERROR and return false. A failure after configuration throws
         * InvalidCameraIndexException, which the callers answer by trying another index.
         */
        @Override
        public boolean openCamera(int nIndex, int preferWidth, int preferHeight) throws InvalidCameraIndexException {
            // Restarts the permission heuristic for the new camera.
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
                if (isCamera2Supported) {
                    mSensorWidth = mCamera.getSensorWidth();
                    mSensorHeight = mCamera.getSensorHeight();
                }
                if (!doWithOrientation()) {
                    return false;
                }
                boolean manuallyAutoFocusNeeded = false;
                try {
                    // On a camera error the camera is released and OP_CAMERA_OPEN_ERROR is
                    // reported.
                    mCamera.setErrorCallback(new ICamera.ErrorCallback() {
                        @Override
                        public void onError() {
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
                    // initZoom returns early while no GLSurfaceView show view is set.
                    initZoom();
                    doWithPreviewSize(preferWidth, preferHeight);
                    mCamera.setSurfaceTexture(mSurfaceTexture);
                    Logger.i("YYVideo", "build fingerprint:" + Build.FINGERPRINT);
                    doWithPreviewFormat();
                    manuallyAutoFocusNeeded = doWithFocusAndMetering();
                    mCameraSupportTorch = doWithTorch();
                    doWithAntibanding();
                    doWithPreviewFrameRate();
                    // The lock and the frame processor are set before applyConfigs.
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
                    throw new InvalidCameraIndexException();
                }
                // The index is remembered only after a full success.
                mCameraIndex = nIndex;
                // The quality monitor starts only when video is not muted.
                if (!mIsVideoMuted) {
                    JniProxyHolder.proxy.yyvideo_startLowQualityMonitor();
                }
            } finally {
                cameraLock.unlock();
            }
            return true;
        }

        /**
         * Runs the release on the handler thread. From another thread it posts and waits up to
         * four seconds, or runs inline when posting fails. The second post then waits until
         * messages queued before it, such as a pending open, have run.
         */
        @Override
        public void safeReleaseCamera() {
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
            // Only acts while paused, and opens a camera only if none is open.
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
            JniProxyHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
        }

        @Override
        public void pauseCapture() {
            Logger.i("YYVideo", "pauseCapture paused=" + mIsCapturePaused);
            // Only acts while running, and closes the open duration span.
            if (mIsCapturePaused) {
                return;
            }
            mCameraCtrl.safeReleaseCamera();
            mIsCapturePaused = true;
            JniProxyHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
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

        /**
         * Example: a driver maximum of 16 gives mMaxScale 8.5 and mZoomRatio 15 / 7, about 2.14; a
         * maximum of 4 gives 4.5 and 1.
         */
        public void initZoom() {
            if (mShowView == null) {
                Logger.e("YYVideo", "initZoom show view not set");
                return;
            }
            if (mCamera.isZoomSupported()) {
                mScale = 1;
                int max = mCamera.getMaxZoom();
                if (max > 1) {
                    mMaxZoom = max;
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
                mMaxScale += 0.5;
            } else {
                Logger.i("YYVideo", "initZoom zoom not support");
                mMaxZoom = 1;
                mMaxScale = 1;
                mZoomRatio = 1;
            }
        }

        /**
         * Wraps the platform callback in the ICamera callback type and gives it to the open camera
         * under cameraLock.
         */
        public void autoFocus(Camera.AutoFocusCallback callback) {
            cameraLock.lock();
            try {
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
            throw (T) thrown;
        }

        /**
         * Chooses the preview size. Sizes are turned to portrait for a landscape camera and sorted
         * by width, then height, and the first match wins. The order is: exactly 480x640 (720x1280
         * on one device model) when every requested width fits; exactly 720x1280 when that is the
         * preferred size; the smallest size with both sides divisible by 4 that is wider than the
         * minimum and at least the preferred size. Failing all of these, the largest size within
         * 720x1280 is used and the minimum width is set to Integer.MAX_VALUE.
         */
        public class MyOptimalViewSizeSelector implements ICamera.OptimalViewSizeSelector {

            @Override
            public ICamera.ViewSize selectOptimalViewSize(ICamera.ViewSize[] sizes) {
                if (!portrait) {
                    for (ICamera.ViewSize viewSize : sizes) {
                        int width = viewSize.width;
                        viewSize.width = viewSize.height;
                        viewSize.height = width;
                    }
                }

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
                        if (sizes[i].width % 4 != 0 || sizes[i].height % 4 != 0) {
                            Logger.i("YYVideo", "ignore " + sizes[i].width + "x" + sizes[i].height);
                            continue;
                        }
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
                    mMinCaptureWidth = Integer.MAX_VALUE;
                }

                ICamera.ViewSize res = sizes[optimalIndex];
                mCameraRawWidth = res.width;
                mCameraRawHeight = res.height;
                // When the preferred size is above 360x640 and the raw size does not match it, the
                // target is the preferred size rounded up to 16, and the raw region is cut to the
                // target's aspect ratio. Example: prefer 540x960 with raw 720x1280 gives target
                // 544x960; 1280 * 544 exceeds 720 * 960, so the region is 720 wide and 720 * 960 /
                // 544 = 1270 high.
                if ((mPreferEncodeHeight > 640 || mPreferEncodeWidth > 360)
                        && (mCameraRawWidth != mPreferEncodeWidth || mCameraRawHeight != mPreferEncodeHeight)) {
                    // 宽高按16对齐
                    res.width = (mPreferEncodeWidth + 16 - 1) & (~(16 - 1));
                    res.height = (mPreferEncodeHeight + 16 - 1) & (~(16 - 1));
                    // 将预览尺寸设置成比例相同最接近的分辨率
                    if ((mCameraRawHeight * res.width) > (mCameraRawWidth * res.height)) {
                        // 高度比较多，则调整高度
                        mCameraRawRegionWidth = mCameraRawWidth;
                        mCameraRawRegionHeight = mCameraRawRegionWidth * res.height / res.width;
                        // 按2对齐
                        mCameraRawRegionHeight = mCameraRawRegionHeight / 2 * 2;
                    } else {
                        // 宽度比较多，则调整宽度
                        mCameraRawRegionHeight = mCameraRawHeight;
                        mCameraRawRegionWidth = mCameraRawRegionHeight * res.width / res.height;
                        mCameraRawRegionWidth = mCameraRawRegionWidth / 2 * 2;
                    }
                }
                // to keep aspect-ratio
                mEncodePictWidth = res.width;
                // Example: target 544x960 with prefer 540x960 gives 544x967, which is too high, so
                // the picture becomes 540x960.
                mEncodePictHeight = mEncodePictWidth * mPreferEncodeHeight
                        / mPreferEncodeWidth;
                if (mEncodePictHeight > res.height) {
                    mEncodePictHeight = res.height;
                    mEncodePictWidth = mEncodePictHeight * mPreferEncodeWidth
                            / mPreferEncodeHeight;
                }
                // Landscape results are turned back to the camera's own orientation.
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

    public static class InvalidCameraIndexException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Runs on the bind() handler thread and turns native messages into listener calls or state
     * changes. Payloads come from the message Bundle, and unknown codes are forwarded with no
     * payload.
     */
    public class EventHandler extends Handler {

        public EventHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            Bundle b = msg.getData();
            switch (msg.what){
                case 5002:
                {
                    // delivered later, once the first I-frame has been handled
                    final long[] infos = b.getLongArray("infos");
                    Runnable notification = new Runnable() {
                        @Override
                        public void run() {
                            if(mVideoStatusListener != null)
                                mVideoStatusListener.onVideoStatusChange(5002, infos);
                        }
                    };

                    // notifyDrawEventListener runs and clears this queue on its next draw event.
                    synchronized (mFirstIFrameNotificationList){
                        mFirstIFrameNotificationList.add(notification);
                    }
                }
                    break;
                case 5011:
                {
                    final long info = b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(5011, info);
                }
                    break;
                case 5012:
                {
                    // encode size changed: refresh the renders
                    int[] l1 = new int[2];
                    JniProxyHolder.proxy.yyvideo_getEncodeSizes(l1);
                    if (l1[0] > 0 && l1[1] > 0) {
                        mEncodeWidth = l1[0];
                        mEncodeHeight = l1[1];
                    }

                    // Without valid picture sizes, the encode size is used.
                    l1[0] = l1[1] = 0;
                    JniProxyHolder.proxy.yyvideo_getEncodePictSizes(l1);
                    if (l1[0] > 0 && l1[1] > 0) {
                        mEncodePictWidth = l1[0];
                        mEncodePictHeight = l1[1];
                    } else {
                        mEncodePictWidth = mEncodeWidth;
                        mEncodePictHeight = mEncodeHeight;
                    }

                    // Renders are refreshed only between startVideo and a stop.
                    if (running) {
                        renderLock.lock();
                        try {
                            if (mShowViewGles20Render != null)
                                mShowViewGles20Render.updateDisplay();
                            if (mRender != null)
                                mRender.updateDisplay();
                        } finally {
                            renderLock.unlock();
                        }
                    }
                }
                    break;
                case 5013:
                    mEncodeASMDisabled = true;
                    break;
                case 5014:
                    mEncodeOutputDelayed = true;
                    break;
                case 5015:
                    mDecodeOutputDelayed = true;
                    break;
                case 5016:
                    mSWEncoderOversized = true;
                    break;
                case 5017:
                    mEncodeInvalidCodec = true;
                    break;
                case 5018:
                    mAudioLibNotLoaded = true;
                    break;
                case 5022:
                {
                    long info = b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, info);
                }
                    break;
                case 5030:
                {
                    long quality = b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(5030, (int)quality);
                }
                    break;
                case 6003:
                {
                    long info = b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, info);
                }
                    break;
                case 12000:
                {
                    // reopen the camera if one is open, then resume drawing
                    cameraLock.lock();
                    boolean hasCamera = mCamera != null;
                    cameraLock.unlock();
                    if (hasCamera) {
                        mCameraCtrl.safeReleaseCamera();
                        mCameraCtrl.openCamera();
                    }
                    setDrawPaused(false);
                }
                    break;
                case 12001:
                {
                    long info = (int) b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(12001, (int)info);
                }
                    break;
                // Rebuilds one IPInfo per entry from parallel arrays: ips[i] with the i-th TCP and
                // UDP port lists. Example: size 2 uses ips[0], ips[1], tcplist[0] and tcplist[1].
                case 13000:
                {
                    int size = b.getInt("size");
                    int[] ips = b.getIntArray("ips");
                    short[][] tcplist = (short[][]) b.getSerializable("tcpPorts");
                    short[][] udplist = (short[][]) b.getSerializable("udpPorts");
                    long sessionid = b.getLong("timestamp");
                    long sid = b.getLong("sid");
                    int type = b.getInt("mediaType");
                    byte[] cookie = b.getByteArray("cookie");
                    int redirectCount = b.getInt("redirectCount");
                    List<IPInfo> infoList = new ArrayList<>();
                    for (int index = 0; index < size; index++) {
                        IPInfo localIpInfo = new IPInfo();
                        List<Short> tcpPorts = new ArrayList<>();
                        for (int i = 0; i < tcplist[index].length; i++) {
                            tcpPorts.add(tcplist[index][i]);
                        }
                        List<Short> udpPorts = new ArrayList<>();
                        for (int i = 0; i < udplist[index].length; i++) {
                            udpPorts.add(udplist[index][i]);
                        }
                        localIpInfo.ip = ips[index];
                        localIpInfo.tcpPorts = tcpPorts;
                        localIpInfo.udpPorts = udpPorts;
                        infoList.add(localIpInfo);
                    }
                    if(mVideoStatusListener != null){
                        mVideoStatusListener.onVideoStatusChange(13000, infoList,
                                sessionid, sid, cookie, type, redirectCount);
                    }
                }
                    break;
                case 13001:
                {
                    long uid = b.getLong("uid");
                    long sid = b.getLong("sid");
                    short reason = b.getShort("resCode");
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(13001, uid, sid, reason);
                    }
                }
                    break;
                case 14000:
                {
                    long info = b.getLong("info");
                    // Any non-zero value means smooth playback.
                    if (info != 0) {
                        mVideoPlaySmoothStatus = true;
                    } else {
                        mVideoPlaySmoothStatus = false;
                    }
                    Logger.i("YYVideo", "update smooth status " + info);
                    if(mOnVideoPlaySmoothStatusListener != null) {
                        mOnVideoPlaySmoothStatusListener.onVideoPlaySmoothStatusUpdate(mVideoPlaySmoothStatus);
                    }
                }
                    break;
                case 16001:
                {
                    long info = b.getLong("info");
                    Logger.i("YYVideo", "OP_SUCCESS_VS_IP_REPORT successVsIp " + info);
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, (int)info);
                }
                    break;
                case 16002:
                {
                    long info = b.getLong("info");
                    Logger.i("YYVideo", "OP_FAIL_VS_IP_REPORT failVsIp " + info );
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, (int)info);
                }
                    break;
                case 16003:
                {
                    long info = b.getLong("info");
                    Logger.i("YYVideo", "OP_MEDIA_VIDEO_FLAG_REPORT videoConnectStatus " + info );
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, (int)info);
                }
                    break;
                case 18001:
                case 18002:
                case 18003:
                case 18004:
                case 18005:
                {
                    long[] optInfo = b.getLongArray("infos");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, optInfo);
                }
                    break;
                case 19001:
                {
                    long info = b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what, info);
                }
                    break;
                // The P2P state is stored for isInP2pMode and forwarded.
                case 9000:
                    mIsInP2pMode = true;
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what);
                    break;
                case 9001:
                    mIsInP2pMode = false;
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(msg.what);
                    break;
                default:
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(msg.what);
                    }
                    break;
        }
    }
};

    /**
     * Disconnect error codes. The accessor named like the type returns the numeric value, 401 for
     * TOKEN_ERROR.
     */
    public static enum VideoDisconnectErrorType {
        TOKEN_ERROR(401);

        private final int value;

        VideoDisconnectErrorType(int value) {
            this.value = value;
        }

        public int VideoDisconnectErrorType() {
            return value;
        }
    }
}
