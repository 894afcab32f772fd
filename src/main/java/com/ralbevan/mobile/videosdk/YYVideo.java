package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.view.TextureView;
import android.view.View;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import media.sdk.core.face.FaceNumCallback;
import media.sdk.core.jni.SdkNative;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {

	public class VideoConfigChangeListener implements SdkEnvironment.Config.ConfigChangeListener {
		@Override
		public void onConfigChanged() {
			// A mode of 0 or less in the config means the setting is left alone on a config
			// change. Otherwise the native mode decides it, and any nonzero value enables
			// congestion control.
			if (SdkEnvironment.CONFIG.congestionControlMode > 0) {
				boolean enable = false;
				if (SdkNative.CmpSdkComm.yyvideo_getCongestionControlMode() != 0) {
					enable = true;
				}
				enableCongestionControl(enable);
			}
		}
	}

	public RenderMode mShowViewRenderMode;
	/**
	 * Holds an RGBA background image and its size. The updated flag starts false, so the data is
	 * not treated as new until it has been filled in.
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

	private boolean mIsSdkCreated = false;

	public boolean mIsHost = false;
	public int mMinCaptureWidth = 0;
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
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;
	public boolean mCameraSupportTorch = false;
	public int mDecodeWidth = 320;
	public int mDecodeHeight = 240;

	private int mLastCustomWidth = -1;
	private int mLastCustomHeight = -1;

	public OrientationFlag mOrientationFlag;
	private boolean portrait = false;
	private boolean upsideDown = false;
	boolean mFrontCamera = false;
	private boolean mFrontCameraMirrorImage = false;
	public byte[] cameraBufData = null;

	Context mContext = null;
	private Messenger mMessenger = null;
	private HandlerThread mHandlerThread = null;
	Handler mHandler = null;
	boolean isCamera2Supported = detectCamera2Support();
	/**
	 * Volatile because the camera is swapped on one thread and read on others. Use cameraLock when
	 * a change has to be done together with other work.
	 */
	volatile ICamera mCamera = null;
	public final ReentrantLock cameraLock = new ReentrantLock();
	private OnVideoStatusListener mVideoStatusListener = null;
	private IVideoFrameObserver mVideoFrameObserver = null;
	private int mCameraIndex = 0;
	public ReentrantLock renderLock;
	public boolean mCameraSupportsFocusArea;
	public boolean mCameraSupportsMeteringArea;
	public boolean mCameraSupportsVideoContinuousFocus;
	public boolean mCameraSupportsAutoFocus;

	public SurfaceTexture mSurfaceTexture;
	GLSurfaceView mShowView;
	private GLES20ImageRender mShowViewGles20Render;
	public TextureView mTextureView;
	public TextureViewRender mRender;

	private AestronOrientation mUserSetVideoCaptureOrientation = null;

	private int mUserSetVideoCaptureOrientationType = -1;

	/**
	 * A zero-length array used only as a monitor for orientation changes.
	 */
	private final Object mLightLock = new byte[0];

    public void setVideoCaptureOrientation(int type,AestronOrientation orientation){
		// Holds mLightLock so the stored orientation, its type and the preferred encode size
		// change together as one step.
		synchronized (mLightLock) {
			// Only a change of orientation does any work. Calling again with the same orientation
			// and a new type is ignored, so the type alone never updates the preferred encode
			// size.
			if (mUserSetVideoCaptureOrientation != orientation) {
				mUserSetVideoCaptureOrientation = orientation;
				int resoultionType = getResoultionTypeWidthOrientation(orientation, type);
				mUserSetVideoCaptureOrientationType = resoultionType;
				// width in the high 16 bits, height in the low 16 bits
				int lw = SdkNative.CmpSdkComm.yyvideo_getConfigResolutionSize(resoultionType);
				// Take the top 16 bits as width and the low 16 bits as height. For example lw =
				// 0x050002D0 gives width 1280 (0x0500) and height 720 (0x02D0). The shift is
				// arithmetic, so a value with the top bit set gives a negative width, which the
				// check below then rejects.
				int iWidth = lw >> 16;
				int iHeight = lw & 0x0000ffff;

				Logger.i(TAG, "setVideoCaptureOrientation " + mUserSetVideoCaptureOrientationType + " width " + iWidth + " height " + iHeight);

				// A zero or negative size means no size is known for this type, so the preferred
				// encode size stays as it was instead of being set to 0.
				if (iWidth > 0 && iHeight > 0) {
					mPreferEncodeWidth = iWidth;
					mPreferEncodeHeight = iHeight;
				}
				Logger.i(TAG, "mUserSetVideoCaptureOrientation " + mUserSetVideoCaptureOrientation + " mUserSetVideoCaptureOrientationType " + mUserSetVideoCaptureOrientationType);
				// Drawing is paused before the orientation message is queued, so frames of the old
				// size are not drawn while the camera thread applies the new orientation. Whatever
				// handles OP_CAMERA_ORIENTATION_SET has to resume drawing.
				setDrawPaused(true);
				// This runs under mLightLock and needs mHandler to be set already. Calling it
				// before the handler exists throws a NullPointerException.
				mHandler.sendEmptyMessage(OP_CAMERA_ORIENTATION_SET);
			}
		}
	}

	/**
	 * Only 90 and 270 count as landscape. Any other value, null included, is treated as portrait.
	 */
	public  boolean isLandScape(AestronOrientation orientation){
		if(orientation==AestronOrientation.ORIENTATION_90 || orientation == AestronOrientation.ORIENTATION_270){
			return true;
		}
		return false;
	}

	/**
	 * Maps a single-user resolution type to its landscape or portrait form, depending on the
	 * orientation. Types outside the six single-user pairs come back unchanged. The mapping goes
	 * both ways, so passing a value that already matches the orientation gives the same value
	 * back.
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
	 * Turning on the newer custom-capture switch while the deprecated one is active puts the
	 * default controller back. This way both custom-capture paths never hold mCameraCtrl at once.
	 */
	public void setCustomVideoCapture(boolean enable){
		if(enable && isDeprecatedCustomCapture()){
			mCameraCtrl = mDefaultCaptureCtrl;
			Logger.v(TAG, "call setCustomVideoCapture(true) after enableCustomVideoCapture(true)!");
		}
		this.mCustomVideoCaptureEnable = enable;
	}

	@Deprecated
	public void enableCustomVideoCapture(boolean enable){
		// The deprecated switch gives way to the newer one. Once setCustomVideoCapture(true) is in
		// effect, enabling through this method does nothing. Disabling through it still restores
		// the default controller.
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

	/**
	 * Does nothing. The renderer passed in is ignored.
	 */
	public void setRenderer(GLSurfaceView.Renderer renderer)
	{
	}

	/**
	 * A crop rectangle given in a coordinate space of widthBase by heightBase. The toString form
	 * looks like "[640x360]0,0,640,360".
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
	public Camera.AutoFocusCallback mFocusOnTouchCallback;
	public final int mMinZoom;
	public int mMaxZoom;
	public final float mMinScale;
	public float mMaxScale;
	public float mZoomRatio;
	public float mScale;
	public Runnable mResetMeteringAreaTask;
	public View.OnTouchListener mOnTouchListener;
	public GLSurfaceView.EGLConfigChooser mEglConfigChooser;

	public Matrix mMatrix;
	public Matrix transformMatrix;
	public int mLeftMargin;
	public int mTopMargin;
	public int mViewWidth;
	public int mViewHeight;
	public int mScaledPreviewWidth;
	public int mScaledPreviewHeight;
	public int mSensorWidth;
	public int mSensorHeight;

	private AtomicInteger mBlackFrameCounter;
	private AtomicInteger mOtherFrameCounter;
	private RenderStatusListener mRenderStatusListener;
	private boolean mInitAROnCameraThread;

	private volatile boolean mIsVideoMuted;
	private int mFramesChecked;
	private boolean mCameraGranted;
	public boolean mEncodeASMDisabled;
	public boolean mEncodeOutputDelayed;
	public boolean mDecodeOutputDelayed;
	public boolean mSWEncoderOversized;
	public boolean mEncodeInvalidCodec;
	public boolean mAudioLibNotLoaded;
    public long mGPUPreProcessWaitTime;


	public boolean mCanEnableFaceBeauty;
	public boolean mEnableFaceBeauty;
	private int mLutBeautifyStrength;
	private int mSmoothStrength;
	private final EffectRender mEffectRender;
	private boolean mShouldClearLutParams;
    private boolean mEnableDumpFpsForDebug;

	/**
	 * Forwards the PK channel timestamp as given. No range check is done here.
	 */
	public void setJoinPKChannelTs(long ts){
	    VideoCrossPlatformApi.instance().setPKChannelTs(ts);
    }

    public static boolean dumpVideoFrame= false;
	private Yuv420pFrameProcessor mYuv420pFrameProcessor;
	private ICamera.FrameProcessor mYuv420pEmptyFrameProcessor;


	private byte[] mCustomTransformedData;
	private byte[] mCustomRgbaData;
	private RgbaRenderFilter mCustomRenderFilter;
	private FrameBuffer mCustomFramebuffer;
	private final Object mCustomVideoCaptureLock;
	private byte[] mCacheYuv;

	private GLES20ImageRender.UpdateRenderUserInfoCallback  updateRenderUserInfoCallback;
	private GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener;
	private GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener;


	private List<Runnable> mFirstIFrameNotificationList;
	private boolean mPreviewDrawnNotify;
	private boolean mVideoMixInfoNotify;
	private boolean mBlendUidInfoNotify;
	private int mVideoMixInfo;
	public long[] mBlendUids;
	public CropInfo mCropInfo;
	public Orientation mOrientation;
	public Orientation mDisplayOrientation;


	private AtomicBoolean mVideoStarted;

	private long mLastVideoStartTs;
	private long mLastVideoDuration;

	private boolean mIsStreamInPkMode;



	public RenderModePriority mRenderModePriority;

	private BackgroundData mBackgroundData;
	public ReentrantLock mBGDataLock;

	public YYVideoJniProxy.IDecodeCallback mDecodeCallback;


	public static final String TAG = "YYVideo";
	public static final int ANR_LIMIT_SECS = 5;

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



	/**
	 * The default image size is a pixel count, not a byte count: 1280 * 720 = 921600.
	 */
	private static final int DEFAULT_IMAGE_SIZE = 1280 * 720;
	/**
	 * The maximum capture width is effectively unbounded.
	 */
	private static final int MAX_CAPTURE_WIDTH = Integer.MAX_VALUE;
	private static final int CAMERA_SIZE_ALIGN = 16;

	/**
	 * The number of frames checked before the black-frame test is decided.
	 */
	private static final int FRAMES_NEED_CHECKED = 10;

	public final static long PREVIEW_UID = 0;
	public final static int PROGRAM_COUNT = 1;

	/**
	 * A pixel level at or below 32 counts as dark. When 95% of the checked pixels are dark, the
	 * frame counts as black.
	 */
	private static int BLACK_LEVEL = 32;
	private static float BLACK_RATIO = 0.95F;

	private boolean mIsCapturePaused;
	public boolean mDrawPaused;



	public RenderMode mStreamRenderMode;

	private RenderData glRenderData;
	private RenderData glRenderDataToShow;

	public ReentrantLock imageDataLock;

	CountDownLatch mCameraOpenLatch;

	private volatile FrameInfo frameToBeProcessed;
	private volatile FrameInfo frameToBeRendered;

	public final Lock effectRenderLock;
	public final int mThreadNum;
	public final Lock beautifyInputLock;
	public final Lock beautifyOutputLock;
	public final Condition beautifyInput;
	public final Condition beautifyOutput;
	public volatile int beautifyNextSeqProcess;
	public volatile int beautifyNextSeqOutput;
	public BeautifyThread[] beautifyThreads;
	public int[] roiAndOrientationOutput;
	private FPSPrinter mEncodeFps;
	private final VideoConfigChangeListener mConfigChangeListenr;
	private boolean mIsInP2pMode;

	private Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
	private Map<Long, RenderData> renderDataMap;
	private Map<Long, RenderData> renderDataToShowMap;
	private Map<Long, GLES20ImageRender> mShowViewGles20RenderMap;
	private long mLocalUid;

	/**
	 * The metering reset delay is in milliseconds, 3000 in all.
	 */
	public static final int RESET_METERING_DELAY = 3 * 1000;
	private boolean mUseAutoExposure;
	private Rect mMeteringArea;
	private int evFinal;
	private int evFrameCnt;

	public ScreenCaptureController.ScreenCaptureCallback mCallback;
	public ScreenCaptureController mScreenCaptureController;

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
		 * Any value other than 0 or 1 falls back to STREAM_RENDER_MODE_FIRST.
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

	public enum RenderMode {
		// 黑边填充
		FIT_CENTER(0),
		// 等比填充
		CENTER_CROP(1),

		NONE(2)
		;

		/**
		 * Any value other than 0 or 1, including 2, maps to NONE.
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
		 * The constructor always overwrites this default of 2.
		 */
		private int val = 2;

		RenderMode(int value) {
			val = value;
		}
	}

    public interface RenderStatusListener {
		void informRenderFps(int fps);
	}

	private boolean mVideoPlaying;
	public boolean running;
	private OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
	private boolean mVideoPlaySmoothStatus;

	public ReentrantLock mUserInfoLock;
	public short mWidthBase;
	public short mHeightBase;
	public List<YYVideoInterface.InteractiveUserInfo> mInteractiveUserInfos;

	private boolean mAddedWatermark;

	public FaceNumCallback getFaceNumResultCB;
	private boolean getFaceNumFlag;

	public interface OnVideoStatusListener {
		void onVideoStatusChange(int op);

		void onVideoStatusChange(int op, long value);

		void onVideoStatusChange(int op, long firstValue, long secondValue);

		void onVideoStatusChange(int op, List<IPInfo> ipInfos, long firstValue, long secondValue, byte[] payload, int firstParam, int secondParam);

		void onVideoStatusChange(int op, long firstValue, long secondValue, short shortValue);

		void onVideoStatusChange(int op, long[] values);
	}

	public interface IVideoFrameObserver {
		void onCaptureVideoFrame(byte[] data, int format, int width, int height, int rotation, int flags, long timestamp);
	}

	//// camera control interface ////

	public interface ICameraCtrl {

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
	 * This is created once and kept, so enabling custom capture again reuses the same instance.
	 */
	private final ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
	private final ICameraCtrl mDefaultCaptureCtrl;

	private ICameraCtrl mCameraCtrl;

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

		@Override
		public boolean switchCamera(int nextIndex) {
			return true;
		}
	}

}
