package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.ILutEffect;
import com.ralbevan.mobile.videosdk.filter.LutEffect;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import app.log.Logger;

@SuppressWarnings("deprecation")
public class YYVideo extends YYVideoInterface
{
	private boolean mCustomVideoCaptureEnable = false;
	public boolean mIsHost = false;
    public int mMinCaptureWidth = 0;
	public int mCaptureWidth = 320;
	public int mCaptureHeight = 240;
	public boolean mCameraSupportTorch = false;
	private boolean portrait = false;

	private boolean mFrontCameraMirrorImage = false;

	public enum OrientationFlag {
		STREAM_ORIENTATION, SOURCE_ORIENTATION, NONE
	}

	public enum Orientation {
		PORTRAIT, LANDSCAPE
	}

	public enum RenderModePriority {
		STREAM_RENDER_MODE_FIRST, SHOW_VIEW_RENDER_MODE_FIRST;

		/**
		 * Any value other than 0 or 1 falls back to STREAM_RENDER_MODE_FIRST.
		 */
		public static RenderModePriority valueOf(int value) {
			switch (value) {
			case 0:
				return STREAM_RENDER_MODE_FIRST;
			case 1:
				return SHOW_VIEW_RENDER_MODE_FIRST;
			}
			return STREAM_RENDER_MODE_FIRST;
		}
	}

	public enum RenderMode {
		FIT_CENTER(0), CENTER_CROP(1), NONE(2);

		private int val = 2;

		RenderMode(int val) {
			this.val = val;
		}

		/**
		 * Any value other than 0 or 1 maps to NONE.
		 */
		public static RenderMode valueOf(int value) {
			switch (value) {
			case 0:
				return FIT_CENTER;
			case 1:
				return CENTER_CROP;
			}
			return NONE;
		}
	}

	Context mContext = null;
	volatile ICamera mCamera = null;
	public final ReentrantLock cameraLock = new ReentrantLock();
	private final ICameraCtrl mDefaultCaptureCtrl;
	private ICameraCtrl mCameraCtrl;
	GLSurfaceView mShowView;
	public RenderMode mShowViewRenderMode;
	public RenderModePriority mRenderModePriority;
	private GLES20ImageRender mShowViewGles20Render;
	public TextureView mTextureView;
	public TextureViewRender mRender;
	public boolean running;
	private boolean mUseAutoExposure;
	private int evFinal;
	private int evFrameCnt;
	private volatile boolean mIsVideoMuted;
	public boolean mCanEnableFaceBeauty;
	public boolean mEnableFaceBeauty;
	private int mSmoothStrength;
	private final EffectRender mEffectRender;
	private boolean mShouldClearLutParams;
	private boolean mVideoPlaying;
	private List<Runnable> mFirstIFrameNotificationList;
	private boolean mVideoMixInfoNotify;
	private boolean mBlendUidInfoNotify;
	private int mVideoMixInfo;
	public long[] mBlendUids;
	public Orientation mDisplayOrientation;
	private AtomicBoolean mVideoStarted;
	private long mLastVideoStartTs;
	private long mLastVideoDuration;
	private boolean mIsStreamInPkMode;
	private BackgroundData mBackgroundData;
	public ReentrantLock mBGDataLock;
	private RenderData glRenderData;
	private RenderData glRenderDataToShow;
	public ReentrantLock imageDataLock;
	private final VideoConfigChangeListener mConfigChangeListenr;
	private boolean mIsInP2pMode;
	private boolean mIsCapturePaused;
	public boolean mDrawPaused;
	public ReentrantLock renderLock;
	public Matrix mMatrix;
	public int mLeftMargin;
	public int mTopMargin;
	public int mViewWidth;
	public int mViewHeight;
	public int mScaledPreviewWidth;
	public int mScaledPreviewHeight;
	public View.OnTouchListener mOnTouchListener;
	private AtomicInteger mBlackFrameCounter;
	private AtomicInteger mOtherFrameCounter;
	public ScreenCaptureController mScreenCaptureController;

	public class VideoConfigChangeListener implements
			SdkEnvironment.SdkConfig.OnConfigChangeListener {
		@Override
		public void onConfigChanged() {
			if (SdkEnvironment.CONFIG.congestionControlConfig > 0)
				enableCongestionControl(sdk.media.core.jni.bridge.VideoJni
						.yyvideo_getCongestionControlMode() != 0);
		}
	}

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
		// A render stored in the view's tag is reused; a render belonging to a different view is
		// dropped and a new one built for this view.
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

	public void setShowViewRenderMode(RenderMode renderMode) {
		Logger.info("YYVideo", "setShowViewRenderMode " + renderMode);
		if (mShowViewRenderMode != renderMode) {
			mShowViewRenderMode = renderMode;
			if (mShowViewGles20Render != null) {
				mShowViewGles20Render.updateDisplay();
			}
		}
	}

	public void setmRenderModePriority(RenderModePriority renderModePriority) {
		Logger.info("YYVideo", "setmRenderModePriority" + renderModePriority);
		if (mRenderModePriority != renderModePriority) {
			mRenderModePriority = renderModePriority;
			if (mShowViewGles20Render != null) {
				mShowViewGles20Render.updateDisplay();
			}
		}
	}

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
		// Nine slots give the blend uid list its reset state; startVideo and clearPlayingFlag both
		// restore it.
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

	public void stopVideo() {
		Logger.info("YYVideo", "VideoSdk stop service");

		mScreenCaptureController.stopCapture();
		SdkEnvironment.CONFIG.listeners.remove(mConfigChangeListenr);

		sdk.media.core.jni.bridge.VideoJni.unInitHardwareCodec();
		sdk.media.core.jni.bridge.VideoJni.yyvideo_releaseVideoSdkIns();
		sdk.media.core.jni.bridge.VideoJni.setDecodeCallback(null);
		Logger.setActive(false);

		running = false;
		mFrontCameraMirrorImage = false;
		// The flag is raised only around releasing the camera so LUT parameters are cleared during
		// that release and not afterwards.
		mShouldClearLutParams = true;
		mCameraCtrl.safeReleaseCamera();
		mShouldClearLutParams = false;

		// Each shared buffer is dropped under its own lock so render and capture threads never see
		// it half-cleared.
		imageDataLock.lock();
		glRenderData = null;
		imageDataLock.unlock();
		renderLock.lock();
		glRenderDataToShow = null;
		renderLock.unlock();
		mBGDataLock.lock();
		mBackgroundData = null;
		mBGDataLock.unlock();

		// getAndSet ensures the running duration is accumulated only once even if stop is called
		// repeatedly.
		if (mVideoStarted.getAndSet(false)) {
			if (mLastVideoStartTs > 0L) {
				mLastVideoDuration += SystemClock.uptimeMillis()
						- mLastVideoStartTs;
				mLastVideoStartTs = 0L;
			}
		}
	}

	public void stopVideoForResident() {
		Logger.info("YYVideo", "VideoSdk stop service 2");
		// Custom capture is dropped and the default camera control restored before release, so the
		// later release and capture calls act on the default control.
		mCameraCtrl = mDefaultCaptureCtrl;
		mCustomVideoCaptureEnable = false;

		mScreenCaptureController.stopCapture();

		sdk.media.core.jni.bridge.VideoJni.yyvideo_releaseAll();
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

	public void resetView() {
		imageDataLock.lock();
		try {
			if (glRenderData != null) {
				ByteBuffer imageData = this.glRenderData.imageYuvData;
				if (imageData != null) {
					// Luma covers width*height bytes and the chroma planes together cover half
					// that; for 320x240 luma is 76800 bytes, chroma 38400 starting at offset
					// 76800.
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

	@Override
	public boolean switchCamera(int timeout) {
		return mCameraCtrl.switchCamera(timeout);
	}

	public int getPlayDelay() {
		return 0;
	}

	@Override
	public int getVideoDuration() {
		// Each call adds time since the start timestamp without moving that timestamp, so repeated
		// calls while running add the same span again.
		if (mLastVideoStartTs > 0L) {
			mLastVideoDuration += SystemClock.uptimeMillis()
					- mLastVideoStartTs;
		}
		return (int) mLastVideoDuration;
	}

	public void initPointTransform(Matrix matrix, int viewWidth, int viewHeight) {
		// Capture dimensions are swapped unless portrait, so the input is compared against the
		// view in the orientation the view shows.
		int inputWidth = portrait ? mCaptureWidth : mCaptureHeight;
		int inputHeight = portrait ? mCaptureHeight : mCaptureWidth;

		// The preview is scaled up, keeping its aspect ratio, until it covers the view on both
		// axes (center-crop); e.g. 240x320 in a 480x800 view becomes 480x640, then 600x800, with
		// margins of 60 and 0.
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

		// Touch coordinates map to a 2000x2000 space centered on the preview; the inverse of this
		// scale and translate is stored in mMatrix to convert view points back.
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

	public boolean snapshot(int quality, OutputStream out) {
		int width;
		int height;
		byte[] imageData;
		// The copy is taken under imageDataLock so the frame cannot be replaced or cleared while
		// it is read; JPEG encoding happens after the lock is released.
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
				// The buffer is assumed to hold planar YUV 4:2:0: a full luma plane plus two
				// quarter-size chroma planes, so 640x480 needs 640*480*3/2 = 460800 bytes.
				imageData = new byte[width * height * 3 / 2];
				glRenderData.imageYuvData.position(0);
				glRenderData.imageYuvData.get(imageData, 0, imageData.length);
			} else {
				// Without a raw YUV buffer the snapshot is composed from the render data and the
				// background, which only works once at least one frame has been rendered.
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

		// YuvImage with NV21 needs even dimensions and exactly width*height*3/2 bytes; anything
		// else is rejected before conversion rather than letting compression fail.
		if (imageData == null || width == 0 || height == 0 ||
				(width % 2 != 0) || (height % 2 != 0) ||
				(imageData.length != width * height * 3 / 2)) {
			Logger.error("YYVideo", "snapshot failed imageData.length=" +
					((imageData != null) ? imageData.length : 0) + " width=" + width + " height=" + height);
			return false;
		}

		try {
			// The data is converted in place from planar 4:2:0 to NV21 because that is the layout
			// YuvImage accepts for JPEG compression.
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

	public void getCameraPreviewFrame(CameraPreviewFrame previewFrame) {
		int width;
		int height;
		imageDataLock.lock();
		try {
			if (mIsHost && (this.glRenderData != null)) {
				width = glRenderData.width;
				height = glRenderData.height;
				// Only the luma plane (width*height bytes) is copied into the caller's frame; the
				// array is reallocated only when the pixel count changes.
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
				// Zero width and height tell the caller no frame was copied, either because this
				// side is not host, there is no render data, or the copy failed.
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

	public float blackFrameRatio() {
		float ratio = 0.0F;
		int blackFrames = mBlackFrameCounter.get();
		// The ratio covers frames since the last read; reading resets both counters, so each call
		// reports a fresh interval. With no frames counted it returns 0.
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

	public void EnableFaceBeautify(boolean isEnable) {
		// The flag is set only when the device allows beautification, but the effect render is
		// always passed the requested value.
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


	
	public void setBeautifyStrength(int strength) {
		int smoothStrength = strength;
		// Positive strengths are negated and the result clamped to the range -100..0, so 30 and
		// -30 both become -30 and 150 becomes -100.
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

	
	public void loadStickerMaterial(String materialDir) {
		unloadMaterial();
		mEffectRender.loadStickerMaterial(materialDir);
		Logger.info("loadStickerMaterial", "materialDir:" + materialDir);
	}

	
	public void unloadMaterial() {
		mEffectRender.unloadMaterial();
	}

	public String getSecKey() {
		byte[] bytes = new byte[1024];
		int len = sdk.media.core.jni.bridge.VideoJni.yyvideo_getSecKey(bytes);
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

	public void setVideoMixInfo(int videoMixInfo, int blendUidCount, long[] blendUids) {
		if (mVideoMixInfo != videoMixInfo) {
			Logger.info("YYVideo", "VideoMixInfo " + videoMixInfo);
			mVideoMixInfo = videoMixInfo;
			mVideoMixInfoNotify = true;
		}
		// The uid list is compared only up to blendUidCount and stored as a copy of that prefix; a
		// change raises the notify flag for later delivery.
		if (!arrayEquals(mBlendUids, blendUids, blendUidCount)) {
			Logger.info("YYVideo", " blendUidCount " + blendUidCount);
			mBlendUids = Arrays.copyOfRange(blendUids, 0, blendUidCount);
			mBlendUidInfoNotify = true;
		}
	}

	public long[] getBlendUids() {
		return mBlendUids;
	}
}
