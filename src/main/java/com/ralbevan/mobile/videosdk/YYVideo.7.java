package com.ralbevan.mobile.videosdk;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import video.sdk.common.jni.JniProxyHolder;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {
    public boolean mIsHost = false;
    boolean mFrontCamera = false;

    private OnVideoStatusListener mVideoStatusListener = null;
    public short mWidthBase;
    public short mHeightBase;
    private RenderStatusListener mRenderStatusListener;    

    private Rect mMeteringArea;
    private final EffectRender mEffectRender;
    private boolean mInitAROnCameraThread;
    private boolean mShouldClearLutParams;
    
    private boolean mEnableDumpFpsForDebug;

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int iUri);
        void onVideoStatusChange(int iUri, long lParamUint32);
        void onVideoStatusChange(int iUri, long lParamUint32, long lParamUint16);
        void onVideoStatusChange(int iUri, List< IPInfo > vIPs, long lParamUint32, long lParamUint16, byte[] vBuffers, int vBuffersLen, int nParam3);
        void onVideoStatusChange(int iUri, long lParamUint32, long lParamUint16, short shortParam);
        // uid: uid array
        void onVideoStatusChange(int iUri, long[] uid);
    }

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);

        private int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Any value other than 0 or 1 maps to NONE.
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

    public interface RenderStatusListener {
        void informRenderFps(final int fps);
    }

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(long uid, int width, int height);
    }

    @TargetApi(14)
    public class FaceDetectionListener implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera cam) {
            if (cam == null) {
                return;
            }
            // Each face overwrites the previous one, so the last face in the array sets the
            // metering area; an empty array leaves it unchanged.
            for (int i = 0; i < faces.length; i++) {
                Rect r = faces[i].rect;
                // A copy is made so later changes to the camera's Rect do not affect
                // mMeteringArea.
                Rect rect = new Rect(r.left, r.top, r.right, r.bottom);
                mMeteringArea = rect;
            }
        }
    }

    public static class DummyFocusCallback implements Camera.AutoFocusCallback {

        private DummyFocusCallback() {
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.debug("YYVideo", "auto focus done:" + success);
        }
    }   
    public static class CameraPreviewFrame {
        public  int width;
        public  int height;
        public  byte[] yuvData;
    }
    static public long getSdkTimeStamp() {
        return YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
    }
    
    public class VideoConfigChangeListener implements SdkEnvironment.SdkConfig.OnConfigChangedListener {
        public VideoConfigChangeListener() {

        }

        @Override
        public void onConfigChanged() {
            // The congestion mode is re-read from native code only when the configured level is
            // positive.
            if (SdkEnvironment.CONFIG.congestionControlLevel > 0){
                enableCongestionControl(JniProxyHolder.proxy.yyvideo_getCongestionControlMode() != 0);
            }
        }
    }

    private void initRenderData() {
        // Each buffer is created only once, under the lock that guards it: the decoded data under
        // imageDataLock, the shown data under renderLock.
        imageDataLock.lock();

        try {
            if (glRenderData == null) {
                glRenderData = new RenderData();
                // 1382400 bytes, where 921600 + 460800 = 1382400; the fill below writes byte 128
                // using those two figures.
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
                // Marked as rendered so nothing is drawn until real data is copied in.
                glRenderDataToShow.rendered = true;
            }
        } finally {
            renderLock.unlock();
        }
    }

    private void invalidLayoutParams()
    {
        // Builds parallel arrays with one entry per surface; seat ids are assigned in map
        // iteration order, starting at 0.
        int size = glSurfaceViewMap.size();
        int[] seatIds = new int[size];
        long[] uids = new long[size];
        short[] xs = new short[size];
        short[] ys = new short[size];
        short[] widths = new short[size];
        short[] heights = new short[size];
        short[] orientations = new short[size];
        int i =0;
        // mInteractiveUserInfos is rebuilt from scratch, so it always matches glSurfaceViewMap
        // after this call.
        mInteractiveUserInfos.clear();
        for (Map.Entry<Long, MultiViewRenderCanvas> entry : glSurfaceViewMap.entrySet()) {
            InteractiveUserInfo info = new InteractiveUserInfo();
            
            GLSurfaceView view = entry.getValue().mGLSurfaceView;
            seatIds[i] = i;
            uids[i] = info.uid = entry.getKey();
            xs[i] = info.left = 0;
            ys[i] = info.top = 0;
            // View sizes are cast to short, so a dimension above 32767 wraps around.
            widths[i] = info.right = (short)view.getWidth();
            heights[i] = info.bottom = (short)view.getHeight();
            orientations[i] = info.orientation = 0;
            info.renderMode = entry.getValue().mRenderMode;

            i++;
            
            // mWidthBase and mHeightBase only grow, to the largest view seen so far; they are
            // never reduced here.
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


        // The native side gets all seats at once, followed by a redraw request for every sub
        // render.
        JniProxyHolder.proxy.yyvideo_setInteractiveUids(seatIds, uids, xs, ys, widths, heights, orientations, mWidthBase, mHeightBase,0);
        requstAllSubRender();

    }
    
    private void initRenderMapData(Long uid) {
        imageDataLock.lock();
        try {
            // Per-uid buffers are created only if absent, so a repeated call for the same uid
            // keeps the existing data.
            if (!renderDataMap.containsKey(uid)) {
                RenderData renderData = new RenderData();
                // This one uses a heap buffer, unlike the direct buffers used for display.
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
    private GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener;
    private GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback;
    private GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener;
    private Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    private RenderData glRenderData;
    private RenderData glRenderDataToShow;
    private Map<Long, RenderData> renderDataMap;
    private Map<Long, RenderData> renderDataToShowMap;

    private GLES20ImageRender genGLES20ImageRender(boolean useAssetShader) {

        return genGLES20ImageRender(0, useAssetShader);
    }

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
                        // CENTER_CROP is the default for a uid that is not in
                        // mInteractiveUserInfos.
                        RenderMode ret = RenderMode.CENTER_CROP;

                        try {
                            // The lock is taken inside try, so if lock() itself throws, the
                            // finally block calls unlock() on a lock that is not held.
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

    private boolean isFaceBeautifyUsableInternal(int width, int height) {
        final int cpuCore = CPUFeatures.getCpuCoreCount();
        final int frequency = CPUFeatures.getCpuMaxFrequency();
        // A negative frequency, meaning it could not be read, counts as high end; 1000000 is the
        // lower bound otherwise. The width, height and core count do not affect the result.
        boolean isHighEnd = SdkEnvironment.CONFIG.faceBeautifyEnabled && (frequency >= 1000000 || frequency < 0);

        Logger.info("YYVideo", "cpu core = " + cpuCore + ", frequency = " + frequency + ", use = " + isHighEnd);
        return isHighEnd;
    }

    private boolean initEffectRender() {
        // Guarded by mInitAROnCameraThread, so repeated calls do not init mEffectRender twice;
        // releaseEffectRender clears the flag so a later call can init again.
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
                    // Returning null tells the effect renderer there is no new frame, so a frame
                    // already handed out is never handed out twice.
                    if (!frameToBeRendered.isNew) {
                        return null;
                    }
                    // Swap under effectRenderLock: the caller gets the current frame and
                    // frameToBeRendered becomes the frame cached by pushFrame, or a fresh
                    // FrameInfo when nothing is cached.
                    frame = frameToBeRendered;
                    frameToBeRendered = mCachedRenderData;
                    if (frameToBeRendered == null) {
                        frameToBeRendered = new FrameInfo();
                    }
                    // The cached frame now belongs to frameToBeRendered; clearing it keeps one
                    // FrameInfo from being shared by two slots.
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
                    // The replaced frameToBeProcessed is kept so the next pullFrame can reuse it
                    // instead of allocating.
                    FrameInfo previous = frameToBeProcessed;
                    frameToBeProcessed = frame;
                    mCachedRenderData = previous;
                    // Signal while holding beautifyInputLock, as Condition requires; waiters on
                    // beautifyInput wake to take the new frame.
                    beautifyInput.signal();
                } finally {
                    beautifyInputLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
            }
        };
        RenderStatusCallback statusCallback = new RenderStatusCallback() {
            @Override
            public void envInitFailed() {
                // The listener is read once into a local so a concurrent change cannot make the
                // null check and the call see different objects.
                OnVideoStatusListener listener = mVideoStatusListener;
                if (listener != null) {
                    // 17000 is the status sent when the effect render environment fails to
                    // initialise.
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
        // The flag is cleared before release, so a later initEffectRender re-initialises even if
        // release fails.
        mInitAROnCameraThread = false;
        mEffectRender.release(mShouldClearLutParams);
    }

    // compares the first count entries; the first array must have exactly count entries
    private static boolean arrayEquals(long[] first, long[] second, int count) {
        // This returns false as soon as first.length differs from count; second must hold at least
        // count entries.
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

    private volatile FrameInfo frameToBeProcessed;
    private volatile FrameInfo frameToBeRendered;
    public  final Lock effectRenderLock;
    public final Lock beautifyInputLock;
    public ReentrantLock renderLock;
    public ReentrantLock imageDataLock;
    public ReentrantLock mUserInfoLock;
    public ReentrantLock mBGDataLock;
    public final Condition beautifyInput;
    public static byte[] getSecKeys() {
        // The native call fills this 16-byte buffer, which is returned to the caller.
        byte[] arrKeyBuf = new byte[16];
        JniProxyHolder.proxy.yyvideo_getAesSecKey(arrKeyBuf);
        return arrKeyBuf;
    }

    public static byte[] getSecSalt() {
        // Same as getSecKeys, with a 16-byte buffer for the salt.
        byte[] arrSaltBuf = new byte[16];
        JniProxyHolder.proxy.yyvideo_getAesSalt(arrSaltBuf);
        return arrSaltBuf;
    }


    public static class Watermark {
        public VideoWatermarkRageType timeRangeType;

        public int width;
        public int height;

        public int startX;
        public int startY;
        public int endX;
        public int endY;

        public byte startAlpha;
        public byte endAlpha;
        public boolean keepSame;

        public byte[] rgba;
    }

    public enum VideoWatermarkRageType {
        RANGE_ALL_TIME,
        RANGE_FADE_OUT,
        RANGE_SHOW_SUBTITLE
    }
    public List<InteractiveUserInfo> mInteractiveUserInfos;
    private static <T extends Throwable> RuntimeException rethrow$(Throwable x) throws T { throw (T)x; }
}
