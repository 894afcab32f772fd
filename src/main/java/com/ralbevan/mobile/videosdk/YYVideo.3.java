package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import sdk.internal.core.jni.VideoJniHolder;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {

    private final Object mLightLock = new byte[0];
    private int mUserSetVideoCaptureOrientationType = -1;
    private boolean mIsSdkCreated = false;
    public boolean mIsHost = false;
    public int mCaptureWidth = 320; // 默认采集分辨率或者业务层设置的采集分辨率
    public int mCaptureHeight = 240;
    public int mDecodeWidth = 320; // video Decoders Set Width
    public int mDecodeHeight = 240;
    private boolean portrait = false;
    Context mContext = null;
    private Messenger mMessenger = null;
    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;
    private OnVideoStatusListener mVideoStatusListener = null;
    private int mCameraIndex = 0;
    public SurfaceTexture mSurfaceTexture;
    GLSurfaceView mShowView;
    private GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;
    private boolean mUseAutoExposure;

    public void setVideoStatusListener(OnVideoStatusListener videoStatusListener) {
        this.mVideoStatusListener = videoStatusListener;
    }

    public void setAppId(int appId){
        VideoJniHolder.proxy.yyvideo_setAppId(appId);
    }

    public void setAppType(AppType appType, AppSubType subType){
        YYVideoJniProxy proxy = VideoJniHolder.proxy;
        proxy.currentAppType = appType;
        proxy.currentAppSubType = subType;
        proxy.yyvideo_setAppType(appType.ordinal(), subType.ordinal());
    }


    public void setAppSubType(AppSubType appSubType){
        VideoJniHolder.proxy.currentAppSubType = appSubType;
    }

    public void setFixGameOrientation(boolean fixGameOrientation) {
        VideoJniHolder.proxy.fixGameOrientation = fixGameOrientation;
    }

    /**
     * Synchronized so two concurrent binds cannot both pass the mIsSdkCreated check and create the
     * native instance twice.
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
        VideoJniHolder.proxy.yyvideo_set_build_info(5416,
                "1.0.47", "release-build", false, "Android", Build.VERSION.SDK_INT);
        // The native instance is created with the app type and subtype stored in the proxy, so
        // setAppType must be called before bind for them to take effect.
        VideoJniHolder.proxy.yyvideo_createVideoSdkIns(VideoJniHolder.proxy.currentAppType.ordinal(),
                VideoJniHolder.proxy.currentAppSubType.ordinal());
        SdkEnvironment.CONFIG.configListeners.add(mConfigChangeListenr);
        Logger.i("YYVideo", "versionCode " + 5416 + " versionName " + "1.0.47"
                + " versionTag " + "release-build" + " DEBUG " + false + " Android Version " + Build.VERSION.SDK_INT);
        Logger.i("YYVideo", "YYVideo start, thread Id " + String.valueOf(Thread.currentThread().getId()));
        // Native events are delivered through a Messenger on this dedicated thread, so the handler
        // thread must be started before the Messenger is registered with the proxy.
        mHandlerThread = new HandlerThread("YYVideo Handler Thread");
        mHandlerThread.start();
        mHandler = new EventHandler(mHandlerThread.getLooper());
        mMessenger = new Messenger(mHandler);
        VideoJniHolder.proxy.registerMessenger(mMessenger);
        // The ssrc is the current epoch seconds truncated to a byte, so it cycles every 256
        // seconds and two binds within the same second get the same value.
        setSsrcId((byte) (System.currentTimeMillis() / 1000));
        VideoJniHolder.proxy.setDecodeCallback(mDecodeCallback);
        // The external OES texture target lets this SurfaceTexture receive camera frames; unbind
        // releases it and sets it to null.
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mIsSdkCreated = true;
    }


    /**
     * Unlike bind this is not synchronized; it stops video before unregistering the Messenger so
     * no event arrives after the handler is gone.
     */
    public void unbind() {
        Logger.i("YYVideo", "YYVideo release");
        if (!mIsSdkCreated) {
            Logger.w("YYVideo", "has no sdk to release...");
            return;
        }
        // Stopping video first keeps native callbacks from reaching the handler thread after it
        // quits.
        stopVideo();
        VideoJniHolder.proxy.unregisterMessenger();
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
     * Tears down per-session view and render state but keeps the native instance, handler thread
     * and SurfaceTexture, so mIsSdkCreated stays true.
     */
    public void unbindForResident() {
        Logger.i("YYVideo", "YYVideo release resident");
        if (!mIsSdkCreated) {
            Logger.w("YYVideo", "has no sdk to release2...");
            return;
        }
        stopVideoForResident();
        try {
            imageDataLock.lock();
            mLocalUid = 0L;
            // The maps are replaced rather than cleared while holding imageDataLock, so readers
            // that took the lock see either the old full set or a new empty one.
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

        // Filter and framebuffer are destroyed under the same lock the custom capture path uses,
        // so a frame being processed never sees a released object.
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
        VideoJniHolder.proxy.yyvideo_enablePlayRecord(enable, maxSessionSeconds);
    }

    public int retrieveRecordVideoSize() {
        return VideoJniHolder.proxy.yyvideo_retrieveRecordVideoSize();
    }

    public void playRecorderStart(long sessionId, int maxSessionSeconds, List<Watermark> watermarks) {
        Logger.i("YYVideo", "playRecorderStart " + sessionId + " " + maxSessionSeconds);
        // A null watermark list is sent as zero-length arrays, so the native side always receives
        // arrays with matching lengths.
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
        // All arrays are filled by the same index, so entry i in each array describes watermark i.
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
        VideoJniHolder.proxy.yyvideo_playRecorderStart(sessionId, maxSessionSeconds, timeRangeTypes, widths, heights, rgbas,
                startAlphas, startXPositions, startYPositions, keepSamesWithBG, endAlphas, endXPositions, endYPositions);
    }

    public void playRecorderStartProcess() {
        Logger.i("YYVideo", "playRecorderStartProcess");
        VideoJniHolder.proxy.yyvideo_playRecorderStartProcess();
    }

    public void playRecorderCancelProcess() {
        Logger.i("YYVideo", "playRecorderCancelProcess");
        VideoJniHolder.proxy.yyvideo_playRecorderCancelProcess();
    }

    public void setCustomImageToBlend(byte[] rgba, int w, int h, long imageId) {
        // the source row stride stays the original width
        int stride = w;
        // Width and height are rounded down to even values because YUV420 subsamples chroma 2x2;
        // for example 321x241 becomes 320x240 and the buffer is 320*240*3/2 = 115200 bytes.
        w = w / 2 * 2;
        h = h / 2 * 2;
        byte[] yuv = new byte[w * h * 3 / 2];
        // 601 selects the BT.601 colour matrix for the RGBA to YUV conversion.
        AutoToucherWrapper.bigo_rgbaToYuv420(yuv, ByteBuffer.wrap(rgba), w, h, stride, 601);
        VideoJniHolder.proxy.yyvideo_setCustomImageToBlend(yuv, w, h, Orientation.PORTRAIT.ordinal(), imageId);
    }

    public void removeCustomImageToBlend(long imageId) {
        VideoJniHolder.proxy.yyvideo_removeCustomImageToBlend(imageId);
    }

    public void setLogLevel(int level) {
        Object logLock = Logger.logLock;
    }

    public void setCameraIndex(int index) {
        mCameraIndex = index;
    }

    public int getDecoderConfig() {
        return VideoJniHolder.proxy.getDecoderCfg();
    }

    @Override
    public int getRemoteWidth() {
        return mDecodeWidth;
    }

    @Override
    public int getRemoteHeight() {
        return mDecodeHeight;
    }

    @Override
    public int getCameraOpenWidth() {
        // Capture width and height are stored in landscape terms and swapped here when not in
        // portrait; with defaults 320x240 and portrait false this returns 240 wide by 320 high.
        return portrait ? mCaptureWidth : mCaptureHeight;
    }

    @Override
    public int getCameraOpenHeight() {
        return portrait ? mCaptureHeight : mCaptureWidth;
    }

    @Override
    public int getEncodeWidth() {
        // The native call fills width at index 0 and height at index 1; each getter makes its own
        // call, so width and height may come from different moments.
        int[] sizes = new int[2];
        VideoJniHolder.proxy.yyvideo_getEncodeSizes(sizes);
        return sizes[0];
    }

    @Override
    public int getEncodeHeight() {
        int[] sizes = new int[2];
        VideoJniHolder.proxy.yyvideo_getEncodeSizes(sizes);
        return sizes[1];
    }

    public int getVsIp() {
        return VideoJniHolder.proxy.yyvideo_getVsIp();
    }

    @Override
    public int getKeyTcpAVSwitch() {
        return VideoJniHolder.proxy.yyvideo_getKeyTcpAVSwitch();
    }

    @Override
    public int getKeyLoginPackageLengthRandom(){
        return VideoJniHolder.proxy.yyvideo_getKeyLoginPackageLengthRandom();
    }

    private boolean mIsInP2pMode;

    public boolean isInP2pMode() {
        return mIsInP2pMode;
    }

    public void setIsHost(boolean isHost) {
        mIsHost = isHost;
        Logger.d("YYVideo", "[setIsHost] mIsHost " + Thread.currentThread().getName());
        Logger.d("YYVideo", "[setIsHost] mShowViewGles20Render " + mShowViewGles20Render + " mIsHost " + mIsHost);
        // The renders may not exist yet; those made later read mIsHost when they are built.
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setDrawPreview(isHost);
        }
        Logger.d("YYVideo", "[setIsHost] mRender " + mRender + " mIsHost " + mIsHost);
        if (mRender != null) {
            mRender.setDrawPreview(mIsHost);
        }
    }

    public class VideoConfigChangeListener implements SdkEnvironment.SdkConfig.ConfigChangeListener {
        @Override
        public void onConfigChanged() {
            // Congestion control is updated only when the config enables it; a value of 0 or less
            // leaves the current mode unchanged.
            if (SdkEnvironment.CONFIG.congestionControl > 0) {
                enableCongestionControl((VideoJniHolder.proxy.yyvideo_getCongestionControlMode()) != 0);
            }
        }
    }

    private final VideoConfigChangeListener mConfigChangeListenr;

    public ReentrantLock imageDataLock;

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(long uid, int w, int h);
    }

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int type);

        void onVideoStatusChange(int type, long count);

        void onVideoStatusChange(int type, long totalBufferSize, long totalActiveSize);

        void onVideoStatusChange(int type, long uid, long txBytes, short txSpeed);

        void onVideoStatusChange(int type, long[] lastVideoFrames);

        void onVideoStatusChange(int type, List<IPInfo> IPsList, long locID, long remID, byte[] data, int width, int height);
    }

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

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    /**
     * Enumeration for render modes.
     */
    public enum RenderMode {
        FIT_CENTER(0),
        /**
         * When the aspect ratio of the local view is different from that of the video stream, the screen will be filled so
         * that no background will be rendered.
         */
        CENTER_CROP(1),
        NONE(2);
        private int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Any unknown value, including negatives, maps to NONE, which matches NONE's own value of
         * 2.
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }
    }

    public OrientationFlag mOrientationFlag;

    public enum OrientationFlag {
        /* the orientation come from the video stream. */
        STREAM_ORIENTATION,
        /* the orientation come from the video source. */
        SOURCE_ORIENTATION,
        /* the orientation is no set */
        NONE
    }


    public RenderMode mStreamRenderMode;
    public Orientation mOrientation;

    public Orientation mDisplayOrientation;

    public CropInfo mCropInfo;

    private AtomicBoolean mVideoStarted;
    private long mLastVideoStartTs;
    private long mLastVideoDuration;

    public YYVideoJniProxy.IDecodeCallback mDecodeCallback;

    private long mLocalUid;
    public GLSurfaceView.EGLConfigChooser mEglConfigChooser;
    private Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    private Map<Long, RenderData> renderDataMap;
    private Map<Long, RenderData> renderDataToShowMap;
    private Map<Long, GLES20ImageRender> mShowViewGles20RenderMap;

    private AestronOrientation mUserSetVideoCaptureOrientation = null;

    @Override
    public void setShowView(GLSurfaceView showView) {

        Logger.d("YYVideo", "[setShowView] showView=" + System.identityHashCode(showView) + ", " + Thread.currentThread().getName());


        // A null view detaches the single show view without touching the multi-view maps.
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

            // Frames are drawn only when requested instead of continuously.
            showView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            mShowView = showView;

        } catch (IllegalStateException e) {
            Logger.w("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }


    }

    public void updatePreviewUid(long uid) {

        // Only acts while the local uid is still 0, moving a preview canvas registered under uid 0
        // to the real uid.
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

    public void setupLocalView(long uid, GLSurfaceView view, int renderMode) {
        // If the same GLSurfaceView is already registered under the current local uid, its entries
        // in all four maps are moved to the new uid instead of creating a new renderer, which
        // would fail on that view.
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

                    // The maps are re-keyed together so they stay in step; a missing entry is
                    // carried over as null.
                    renderDataMap.put(uid, renderDataMap.remove(mLocalUid));

                    renderDataToShowMap.put(uid, renderDataToShowMap.remove(mLocalUid));

                    GLES20ImageRender glImagRender = mShowViewGles20RenderMap.remove(mLocalUid);
                    if (glImagRender != null) {
                        glImagRender.setUid(uid);
                    }
                    mShowViewGles20RenderMap.put(uid, glImagRender);

                    mLocalUid = uid;
                    setUid(uid);

                    invalidLayoutParams();

                    Logger.v("YYVideo", "setupLocalView() called with: uid = [" + uid + "], surfaceView = [" + view + "]" + " same glsurfaceview , just update uid");

                    return;
                }
            } finally {
                imageDataLock.unlock();
            }
        }


        // A different view, or none, falls through to setupRemoteView, which removes the uid's
        // entries when view is null.
        mLocalUid = uid;
        setUid(uid);
        setupRemoteView(mLocalUid, view, renderMode);

    }

    public void setupRemoteView(long uid, GLSurfaceView view, int renderMode) {

        try {
            imageDataLock.lock();
            // A null view removes the uid from all four maps, keeping them in step.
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

        // Render map data is set up outside the lock and before the renderer is built.
        initRenderMapData(uid);
        try {
            view.setEGLContextClientVersion(2);
            view.setEGLConfigChooser(mEglConfigChooser);

            GLES20ImageRender imageRender = genGLES20ImageRender(uid, false);

            Logger.d("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());

            imageRender.setOnSurfaceChanged(new OnSurfaceChangedListener() {
                @Override
                public void onSurfaceChanged(long uid, int w, int h) {
                    Logger.i("YYVideo", "onSurfaceChanged() called with: uid = [" + uid + "], w = [" + w + "], h = [" + h + "]");
                    try {
                        // Layout is invalidated under imageDataLock because it reads the shared
                        // view maps from the GL thread.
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

            // The renderer and canvas are added only after setRenderer succeeds, so a view that
            // throws is never put in the maps.
            try {
                imageDataLock.lock();
                mShowViewGles20RenderMap.put(uid, imageRender);
                glSurfaceViewMap.put(uid, new MultiViewRenderCanvas(view, RenderMode.valueOf(renderMode)));
            } finally {
                imageDataLock.unlock();
            }

        } catch (IllegalStateException e) {
            Logger.w("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }


    }

    private byte[] mCustomTransformedData;
    private byte[] mCustomRgbaData;
    private RgbaRenderFilter mCustomRenderFilter;
    private FrameBuffer mCustomFramebuffer;
    private final Object mCustomVideoCaptureLock;
    private boolean mAddedWatermark;
}
