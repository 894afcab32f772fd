package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import video.engine.core.bridge.VideoSdkProxy;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {

    /**
     * The level and ratio are passed as they are to the black frame check used by the screen
     * capture callback.
     */
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95f;

    public YYVideo(Context context, AppType appType, boolean enableDumpFpsForDebug) {
        mBlackFrameCounter = new AtomicInteger(0);
        mOtherFrameCounter = new AtomicInteger(0);
        mInitAROnCameraThread = false;
        ScreenCaptureController.ScreenCaptureCallback screenCaptureCallback;
        mCallback = screenCaptureCallback = new ScreenCaptureController.ScreenCaptureCallback() {
            @Override
            public void onCaptureFrame(byte[] data, int width, int height) {
                // Every captured frame is counted once, either as black or as other, using the
                // threshold and ratio below.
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
        // The default base height is paired with mWidthBase 720, giving a 720x1280 coordinate
        // space for user rectangles.
        mHeightBase = 1280;
        mInteractiveUserInfos = new ArrayList<>();
        mAddedWatermark = false;
        getFaceNumFlag = false;

        this.mEnableDumpFpsForDebug = enableDumpFpsForDebug;
        this.mContext = context;
        // The app type is stored on the shared proxy, so it applies to the whole process and not
        // just to this instance.
        VideoSdkProxy.getInstance().currentAppType = appType;
        // The encode FPS printer exists only when debug dumping is on. Otherwise it stays null.
        if (this.mEnableDumpFpsForDebug) {
            mEncodeFps = FPSPrinterFactory.getFpsPrinterByTag("enc");
        }

    }

    /**
     * cache for most recent render info
     */
    public int mDecodeWidth = 320;
    public int mDecodeHeight = 240;

    Context mContext = null;
    volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();

    private OnVideoStatusListener mVideoStatusListener = null;

    private final ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;

    GLSurfaceView mShowView = null;
    public RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    public RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;
    private GLES20ImageRender mShowViewGles20Render = null;
    public TextureView mTextureView;
    public TextureViewRender mRender;
    public boolean running = false;

    private boolean mUseAutoExposure = false;
    private int evFinal = 0;
    private int evFrameCnt = 0;
    private volatile boolean mIsVideoMuted = false;

    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;

    public long mGPUPreProcessWaitTime = 0;

    public boolean mCanEnableFaceBeauty = true;
    public boolean mEnableFaceBeauty = false;

    private int mLutBeautifyStrength;
    private int mSmoothStrength;

    private final EffectRender mEffectRender = new EffectRender();
    private boolean mShouldClearLutParams = false;

    private boolean mEnableDumpFpsForDebug = false;

    private Yuv420pFrameProcessor mYuv420pFrameProcessor = new Yuv420pFrameProcessor();
    private ICamera.FrameProcessor mYuv420pEmptyFrameProcessor = new ICamera.FrameProcessor.EmptyFrameProcessor();

    /*Video Custom Capture*/
    private byte[] mCustomTransformedData = null;
    private byte[] mCustomRgbaData = null;
    private RgbaRenderFilter mCustomRenderFilter = null;
    private FrameBuffer mCustomFramebuffer = null;
    /**
     * An empty byte array serves only as a monitor for custom capture.
     */
    private final Object mCustomVideoCaptureLock = new byte[0];
    private byte[] mCacheYuv = null;


    private GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback = new GLES20ImageRender.UpdateRenderUserInfoCallback() {
        @Override
        public void updateRenderUserInfo() {
            ReentrantLock lock = mUserInfoLock;
            lock.lock();
            try {
                if (glRenderDataToShow == null)
                    return;
                // The base size of the shown frame is brought up to date with the current base
                // before the user rectangles are applied, because those rectangles are in base
                // coordinates.
                if (glRenderDataToShow.mRenderWidthBase != mWidthBase || glRenderDataToShow.mRenderHeightBase != mHeightBase) {
                    Logger.i("YYVideo", "widthBase(" + glRenderDataToShow.mRenderWidthBase + " -> " + mWidthBase + ")");
                    Logger.i("YYVideo", "heightBase(" + glRenderDataToShow.mRenderHeightBase + " -> " + mHeightBase + ")");
                    glRenderDataToShow.mRenderWidthBase = mWidthBase;
                    glRenderDataToShow.mRenderHeightBase = mHeightBase;
                }
                // Each blended uid gets its rectangle from the matching interactive user entry. A
                // uid with no matching entry keeps its old rectangle, and only an error is logged.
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
                // With no interactive users, the frame count is set to zero so nothing is blended
                // on the next draw.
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

    private GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener = new GLES20ImageRender.PrepareRenderDataListener() {
        @Override
        public boolean onPreparingRenderData(long uid, GLES20ImageRender gles20ImageRender, boolean isGlSurfaceView) {
            RenderData nowToRenderingData = null;
            // Background data is handed over under its own lock, before imageDataLock is taken.
            // The two locks are never held together here.
            mBGDataLock.lock();
            try {
                gles20ImageRender.setmBackgroundData(mBackgroundData);
            } finally {
                mBGDataLock.unlock();
            }
            // A request is accepted if the shared render data belongs to the same kind of view
            // (preview or not). It is also accepted if this uid has its own entry in the per-uid
            // map. Otherwise nothing is drawn and false is returned.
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
                // Each uid keeps a pair of buffers, one being filled and one being shown, and they
                // are swapped here under imageDataLock. If the pending buffer was already
                // rendered, the swap is skipped so the shown frame is drawn again. Swapping back
                // would bring up older data.
                if (renderDataMap.containsKey(uid)) {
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
                // The frame handed to the renderer comes from the same source that was swapped
                // above: the per-uid map if the uid has an entry, otherwise the shared buffer.
                nowToRenderingData = renderDataMap.containsKey(uid) ? renderDataToShowMap.get(uid) : glRenderDataToShow;
            } finally {
                imageDataLock.unlock();
            }

            if (nowToRenderingData != null) {
                // Marking the frame rendered keeps the next prepare call from swapping it away
                // until the decoder writes a new frame.
                nowToRenderingData.rendered = true;
            } else {
                Logger.i("YYVideo", "onPreparingRenderData nowToRenderingData is null");
                return false;
            }

            gles20ImageRender.setRenderDataToShow(nowToRenderingData);
            gles20ImageRender.setmFrontCamera(nowToRenderingData.isFrontCamera);
            gles20ImageRender.setmDisplayOrientation(mDisplayOrientation);
            gles20ImageRender.setmCropInfo(mCropInfo);
            gles20ImageRender.setmStreamRenderMode(mStreamRenderMode);
            gles20ImageRender.setmShowViewRenderMode(mShowViewRenderMode);
            gles20ImageRender.setmRenderModePriority(mRenderModePriority);
            gles20ImageRender.setmFrontCameraMirrorImage(nowToRenderingData.mNeedMirrored);
            // The vertex buffer is rebuilt only when mirroring changed. For other frames the
            // existing geometry is reused.
            if (nowToRenderingData.mMirrorSwitched) {
                gles20ImageRender.updateVertexBuffer();
            }
            return true;

        }
    };

    private GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener = new GLES20ImageRender.NotifyDrawEventListener() {
        @Override
        public void notifyDrawEvent() {
            // Pending first-frame tasks run on the draw thread, each one once, and the list is
            // then emptied while still holding its lock.
            synchronized (mFirstIFrameNotificationList) {
                for (Runnable task : mFirstIFrameNotificationList) {
                    task.run();
                }
                mFirstIFrameNotificationList.clear();
            }
            // Each notify flag is one-shot. It fires on the next draw after it is set and is then
            // cleared, even when no listener is registered.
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
    private boolean mVideoPlaying = false;

    private List<Runnable> mFirstIFrameNotificationList = new ArrayList<Runnable>();
    private boolean mPreviewDrawnNotify = false;
    private boolean mVideoMixInfoNotify = false;
    private boolean mBlendUidInfoNotify = false;
    private int mVideoMixInfo;//mix info

    /**
     * There is room for nine blended uids.
     */
    public long[] mBlendUids = new long[9];
    public CropInfo mCropInfo = null;
    public Orientation mOrientation = Orientation.PORTRAIT;
    public OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    public RenderMode mStreamRenderMode = RenderMode.NONE;
    public Orientation mDisplayOrientation = Orientation.PORTRAIT;
    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0;
    private long mLastVideoDuration = 0;
    private boolean mIsStreamInPkMode = false;

    public YYVideoJniProxy.IDecodeCallback mDecodeCallback = new YYVideoJniProxy.IDecodeCallback() {

        @Override
        public void onDecodeCallback(YYVideoJniProxy.OutputBuffer buffer, long timestamp, int width_,
                                     int height_, byte slotIndex, int mixMode, long[] blendUids, int cropLeft_,
                                     int cropRight_, int cropWidth_, int cropHeight_, int orientation_,
                                     int cropMode_, int colorMatrix_, int RobotFrameType, byte orientation,
                                     byte orientationFlag, byte renderMode, boolean isPkMode, boolean needMirrored) {

            if (mShowView == null && mTextureView == null) {
                Logger.d("YYVideo", "setSurfaceView is not called yet");
                return;
            }
            if (mDrawPaused) {
                Logger.d("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }
            // Listeners hear of a PK mode change only on a transition, not for every frame. The
            // new state is sent as 1 or 0.
            if (mIsStreamInPkMode != isPkMode) {
                Logger.i("YYVideo", "stream state changed to " + isPkMode);
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    listener.onVideoStatusChange(12002, isPkMode ? 1L : 0L);
                }
                mIsStreamInPkMode = isPkMode;
            }
            imageDataLock.lock();
            // The decoded frame is YUV 4:2:0 at 1.5 bytes per pixel, so the buffer needs imagesize
            // / 2 bytes. For 640x480 that is 921600 / 2 = 460800 bytes.
            int imagesize = width_ * height_ * 3;

            try {
                // A new RenderData is made only when the current one is missing or too small. A
                // new one starts with its rendered flag at its default until the fields below are
                // set.
                if (glRenderData == null || glRenderData.imageYuvData == null
                        || glRenderData.imageYuvData.capacity() < imagesize / 2) {
                    glRenderData = new RenderData();
                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(imagesize / 2);
                }
                // A change in decoded size makes both renderers recompute their display geometry
                // before the next draw. Listeners also get a status change, but only when the size
                // actually differs.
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
                buffer.copy(glRenderData.imageYuvData);
                glRenderData.preview = false;
                glRenderData.rendered = false;
                glRenderData.width = width_;
                glRenderData.height = height_;
                glRenderData.encWidthForShow = 0;
                glRenderData.encHeightForShow = 0;
                glRenderData.isBt709 = (colorMatrix_ == 1);
                glRenderData.isFullRange = (RobotFrameType != 0);
                glRenderData.mNeedMirrored = needMirrored;
            } finally {
                imageDataLock.unlock();
            }

            setVideoMixInfo(slotIndex,mixMode, blendUids);

            setCropInfoOrientation(cropLeft_, cropRight_, cropWidth_, cropHeight_, orientation_, cropMode_,
                    orientation, orientationFlag, renderMode);

            // The proxy is told that playback started once, on the first frame that reaches this
            // point. It is not told again on later frames.
            if (!mVideoPlaying) {
                mVideoPlaying = true;
                VideoSdkProxy.sInstance.yyvideo_setVideoPlaying(true);
            }
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
        }

        @Override
        public void onDecodeCallbackAtlas(YYVideoJniProxy.OutputBuffer buffer, int renderFrameNum, long uidToMirror,
                                          int renderWidthBase, int renderHeightBase, int[] renderWidthArray, int[] renderHeightArray,
                                          int[] renderSlotIndexArray, long[] blendUids, int[] renderLeftArray,
                                          int[] renderRightArray, int[] renderTopArray, int[] renderBottomArray,
                                          int[] colorMatrixArray, int[] isFullRangeArray, int[] renderModeArray,
                                          boolean isFrontCamera) {
            if (mShowView == null && mTextureView == null && glSurfaceViewMap.isEmpty()) {
                Logger.d("YYVideo", "setSurfaceView is not called yet");
                return;
            }
            if (mDrawPaused) {
                Logger.d("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }

            int slotFlagTemp = 0;
            int imageAtlasSize = 0;
            // The atlas size is the sum of the YUV 4:2:0 sizes of the sub frames. For two 320x240
            // frames that is 2 * 115200 = 230400 bytes. Each slot index sets one bit in the mask,
            // so slots 0 and 2 give 0b101 = 5.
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

                // The first sub frame's size is cached as the decode size. With no sub frames the
                // cached size becomes 0x0.
                if (renderFrameNum > 0) {
                    mDecodeWidth = renderWidthArray[0];
                    mDecodeHeight = renderHeightArray[0];

                } else {
                    mDecodeWidth = 0;
                    mDecodeHeight = 0;
                }

                // clear() resets position and limit so that the copy fills the buffer from the
                // start.
                glRenderData.imageAtlasData.clear();
                buffer.copy(glRenderData.imageAtlasData);

                writeYuv(glRenderData.imageAtlasData.array(), " render " + (mCamera == null ? 0 : mCamera.getCaptureFrameNum()) + ".yuv");

                // each sub view gets its own slice of the atlas, in blendUids order
                int offset = 0;
                if (!renderDataMap.isEmpty()) {

                    for (int i = 0; i < renderFrameNum; i++) {
                        RenderData renderData = renderDataMap.get(blendUids[i]);
                        if (renderData == null) {
                            Logger.e("YYVideo", "onDecodeCallbackAtlas: uid " + blendUids[i] + " is already not exist, skip");
                            continue;
                        }
                        // Each sub view renders exactly one frame. Its base size is its own
                        // rectangle, so its coordinates are relative to that rectangle and not to
                        // the whole canvas.
                        renderData.mRenderFrameNum = 1;
                        renderData.mUidToMirror = uidToMirror;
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
                        // The per-uid buffer is reallocated only when it is missing or smaller
                        // than this frame's YUV size, so a buffer of equal or larger size is
                        // reused.
                        if(renderData.imageAtlasData == null || renderData.imageAtlasData.capacity() < renderData.yuvBufferSize()){
                            renderData.imageAtlasData = ByteBuffer.allocateDirect(renderData.yuvBufferSize());
                        }
                        renderData.imageAtlasData.clear();
                        System.arraycopy(glRenderData.imageAtlasData.array(), offset,
                                renderData.imageAtlasData.array(), 0, renderData.yuvBufferSize());
                        offset += renderData.yuvBufferSize();

                        // The buffer is cleared again after the array copy so the renderer reads
                        // it from position 0.
                        renderData.imageAtlasData.clear();
                    }
                }
                glRenderData.mRenderFrameNum = renderFrameNum;
                glRenderData.mUidToMirror = uidToMirror;
                glRenderData.mRenderWidthBase = renderWidthBase;
                glRenderData.mRenderHeightBase = renderHeightBase;
                glRenderData.isFrontCamera = isFrontCamera;

                // Only the first renderFrameNum entries are copied. The destination arrays must
                // hold at least that many, and the source arrays must too, or arraycopy throws.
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
            // In atlas mode the slot bit mask takes the place of a single slot index, and the
            // frame count takes the place of the mix mode.
            setVideoMixInfo(slotFlagTemp, renderFrameNum, blendUids);
            // Atlas frames carry no crop or orientation data of their own, so the crop info is
            // reset to zero and NONE modes.
            setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) 0,
                    (byte) OrientationFlag.NONE.ordinal(), (byte) RenderMode.NONE.ordinal());

            if (!mVideoPlaying) {
                mVideoPlaying = true;
                VideoSdkProxy.sInstance.yyvideo_setVideoPlaying(true);
            }
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
            // Per-uid views are asked to redraw in addition to the main view and the texture view.
            requstAllSubRender();
        }
    };

    private BackgroundData mBackgroundData = null;
    public ReentrantLock mBGDataLock = new ReentrantLock();

    public ReentrantLock imageDataLock = new ReentrantLock();
    CountDownLatch mCameraOpenLatch = null;

    /**
     * glRenderData is written by the decoder and glRenderDataToShow is read by the renderer. They
     * trade places under imageDataLock.
     */
    private RenderData glRenderData = null;
    private RenderData glRenderDataToShow = null;

    private volatile FrameInfo frameToBeProcessed = new FrameInfo();
    private volatile FrameInfo frameToBeRendered = new FrameInfo();


    public final Lock effectRenderLock = new ReentrantLock();


    public final int mThreadNum = 2;
    public final Lock beautifyInputLock = new ReentrantLock();
    public final Lock beautifyOutputLock = new ReentrantLock();
    public final Condition beautifyInput = beautifyInputLock.newCondition();
    public final Condition beautifyOutput = beautifyOutputLock.newCondition();

    /**
     * These sequence counters are read and written across beautify threads, so they are volatile.
     */
    public volatile int beautifyNextSeqProcess = 0;
    public volatile int beautifyNextSeqOutput = 0;

    /**
     * There is one slot per beautify thread, matching mThreadNum.
     */
    public BeautifyThread[] beautifyThreads = new BeautifyThread[2];
    public int[] roiAndOrientationOutput = new int[7];

    private FPSPrinter mEncodeFps = null;

    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    private Map<Long, MultiViewRenderCanvas> glSurfaceViewMap = new LinkedHashMap<Long, MultiViewRenderCanvas>();

    /**
     * Linked maps keep uids in insertion order.
     */
    private Map<Long, RenderData> renderDataMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, GLES20ImageRender> mShowViewGles20RenderMap = new LinkedHashMap<Long, GLES20ImageRender>();
    private long mLocalUid = 0;

    private boolean mIsCapturePaused = true;

    public boolean mDrawPaused = false;
    public ReentrantLock renderLock = new ReentrantLock();

    public boolean mCameraSupportsFocusArea = false;
    public boolean mCameraSupportsMeteringArea = false;
    public boolean mCameraSupportsVideoContinuousFocus = false;
    public boolean mCameraSupportsAutoFocus = false;

    public Camera.AutoFocusCallback mFocusOnTouchCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean arg0, Camera camera) {
            // After a touch autofocus completes, the focus mode goes back to continuous video
            // focus if the camera supports it. A failure there is only logged.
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

    public final int mMinZoom = 1;            /* minimal zoom  */
    public int mMaxZoom = 1;                  /* maximal zoom  */
    public final float mMinScale = (float) 1.0;  /* minimal scale */
    public float mMaxScale = (float) 1.0;        /* maximal scale */
    public float mZoomRatio = (float) 1.0;
    public float mScale = (float) 1.0;

    public Runnable mResetMeteringAreaTask = new Runnable() {
        @Override
        public void run() {
            try {
                cameraLock.lock();
                // The metering area is reset only while a camera is open and supports metering
                // areas, and only while holding cameraLock.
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

    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false leaves touch events unconsumed, so the view handles them as usual.
            return false;
        }

    };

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
            // The first call passes a null array and only counts the matching configs. The second
            // call fetches that many configs.
            boolean flag = egl.eglChooseConfig(display, attributes, null, 0,
                    result);
            if (flag == false)
                throw new IllegalArgumentException("eglChooseConfig failed");

            int numConfigs = result[0];

            // No matching config is treated as an error rather than falling back to another
            // format.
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

                // The first config with exactly 8 bits for each of red, green and blue is used. If
                // none matches, null is returned.
                if (r == 8 && g == 8 && b == 8)
                    return config;
            }

            return null;

        }
    };

    public short mWidthBase = 720;

}
