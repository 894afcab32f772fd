package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Pair;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import sdk.base.common.face.FaceNumCallback;
import sdk.base.common.jni.VideoJniBridge;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {
    private AestronOrientation mUserSetVideoCaptureOrientation = null;
    private boolean mCustomVideoCaptureEnable = false;
    private ICameraCtrl mCameraCtrl;
    public int mMaxCaptureFrameRate = 0;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;

    private boolean portrait = false;
    private boolean upsideDown = false;
    public static boolean dumpVideoFrame = false;
    private boolean mFrontCameraMirrorImage = false;

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int statusType, long uid, long streamid);
        void onVideoStatusChange(int statusType, long uid, long streamid, short volume);
        void onVideoStatusChange(int statusType, long[] uid);
        void onVideoStatusChange(int statusType);
        void onVideoStatusChange(int channel, List<IPInfo> ip, long serverTimestamps, long serverResponseTime, byte[] desc, int type, int errorCode);
        void onVideoStatusChange(int statusCode, long uid);
    }

    private OnVideoStatusListener mVideoStatusListener = null;
    Context mContext = null;

    private final ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();

    public static class CropInfo {
        public int widthBase;
        public int heightBase;
        public int cropLeft;
        public int cropTop;
        public int cropRight;
        public int cropBottom;
        @Override
        public String toString() {
            String propertyString = "[" + widthBase + "x" + heightBase + "]";
            propertyString += cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
            return propertyString;
        }
    }

    public  enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);

        private int val = 2;

        private RenderMode(int val) {
            this.val = val;
        }

        /**
         * Any unknown value maps to NONE, matching the default val of 2.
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

    private int mVideoMixInfo;
    public  CropInfo mCropInfo;
    public  Orientation mOrientation;
    public  OrientationFlag mOrientationFlag;
    public  RenderMode mStreamRenderMode;
    public  Orientation mDisplayOrientation;

    public void setCropInfoOrientation(final int widthBase, final int heightBase,
        final int cropLeft, final int cropTop, final int cropRight, final int cropBottom,
        final byte orientation, final byte orientationFlag, final byte renderMode) {
        boolean needFlush = false;
        // set when the display has to be refreshed: crop info or render mode changed
        boolean needRedraw = false;
        // Crop edges must lie inside the base size with right above left and bottom above top; any
        // invalid set clears an existing crop rather than being ignored.
        if (widthBase > 0 && heightBase > 0 && cropLeft >= 0 && cropLeft < widthBase &&
                cropTop >= 0 && cropTop < heightBase && cropRight > cropLeft && cropRight < widthBase &&
                cropBottom > cropTop && cropBottom < heightBase) {
            // The crop is replaced only when a field differs, so a repeated identical call neither
            // fires status 5024 nor redraws.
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

        // The flag is reused for orientation, so crop changes do not on their own trigger the 5025
        // event.
        needFlush = false;
        // Out-of-range orientation, flag or render mode bytes are ignored and the current value is
        // kept. These lines dereference the current enums, so they must be set before the first
        // call.
        if (mOrientationFlag.ordinal() != orientationFlag && orientationFlag >= 0 &&
                orientationFlag < OrientationFlag.values().length) {
            Logger.i("YYVideo", "orientation flag " + orientationFlag);
            mOrientationFlag = OrientationFlag.values()[orientationFlag];
            // Switching the flag to NONE stores it but raises no 5025 event unless the orientation
            // also changed.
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

        if (mStreamRenderMode.ordinal() != renderMode && renderMode >= 0 && renderMode < RenderMode.values().length) {
            mStreamRenderMode = RenderMode.values()[renderMode];
            Logger.i("YYVideo", "render mode " + renderMode);
            // Switching to NONE stores it and redraws but sends no 5031 event.
            if (renderMode != RenderMode.NONE.ordinal()) {
                if (mVideoStatusListener != null) {
                    // render mode changed
                    mVideoStatusListener.onVideoStatusChange(5031, renderMode);
                }
            }
            needRedraw = true;
        }
        // Display and vertex buffer are refreshed together after crop or render mode changes.
        // Orientation-only changes notify the listener but do not redraw here.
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

    public void enableFrontCameraMirrorImage(boolean enable) {
        if (mFrontCameraMirrorImage != enable) {
            mFrontCameraMirrorImage = enable;
        }
    }

    /**
     * Screen capture forces portrait, not upside down, and asks for one redraw before capture
     * starts.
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

    public void setScreenCaptureFormat(int width, int height, int rotation, Orientation orientation, CropInfo cropInfo) {
        mScreenCaptureController.setCaptureFormat(width, height, rotation, orientation, cropInfo);
        // The buffer is always sized for 1280x720 YUV420, 1280*720*3/2 bytes. It is only recreated
        // when none exists or the new area exceeds the previous capture area.
        if (null == glRenderData || (width * height > mCaptureWidth * mCaptureHeight)) {
            glRenderData = new RenderData();
            glRenderData.imageYuvData = ByteBuffer.allocateDirect(1280 * 720 * 3 / 2);
        }
        // The fill value 0x80 is written over 640*720 bytes starting at offset 1280*720, the
        // chroma half of the 1280x720 frame, so unwritten areas show neutral colour.
        YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)0x80, 1280 * 720, 640 * 720);
        // The capture size is stored after the buffer check, since that check compares against the
        // old size.
        mCaptureWidth = width;
        mCaptureHeight = height;
    }
    
    public void onCaptureData(Image image) {
        mScreenCaptureController.onCaptureData(image);
    }

    /**
     * Collects stacks of every other thread whose trace text mentions the SDK package or one of
     * the two handler thread names; the calling thread is skipped.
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

    private OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
    private boolean mVideoPlaySmoothStatus;

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mOnVideoPlaySmoothStatusListener = listener;
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mVideoPlaySmoothStatus;
    }

    public short mWidthBase;
    public short mHeightBase;
    public ReentrantLock mUserInfoLock;
    public List<InteractiveUserInfo> mInteractiveUserInfos;

    /**
     * Each array index matches one map entry: index i holds the map key, the user's uid and its
     * rectangle. The cached list and base size are swapped under mUserInfoLock; the native call
     * and redraw happen after the lock is released.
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

        VideoJniBridge.INSTANCE.yyvideo_setInteractiveUids(infoUids, videoIds, left, top, right, bottom, orientation, widthBase, heightBase, albumHostUid);

        // A redraw is only requested while video is playing.
        if (mVideoPlaying) {
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
        }
    }

    private boolean mAddedWatermark;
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
            // The pixel bytes are copied into a heap buffer so that array() can hand the raw bytes
            // to native code.
            ByteBuffer decodedBuffer = ByteBuffer.allocate(watermarkBmp.getByteCount());
            watermarkBmp.copyPixelsToBuffer(decodedBuffer);

            // When interactive users exist but none matches this uid, the view size stays 0x0.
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

            // A non-positive max size falls back to the bitmap's own size, and the right and
            // bottom edges are x plus width and y plus height.
            if (maxWidth <= 0) {
                maxWidth = watermarkBmp.getWidth();
            }

            if (maxHeight <= 0) {
                maxHeight = watermarkBmp.getHeight();
            }

            Logger.e("YYVideo", "addWatermark viewWidth : " + viewWidth + " viewHeight " + viewHeight
                    + " bitmap size: " + maxWidth + " x " + maxHeight + " uid :" + uid
                    + " (" + x + "," + y + "),(" + (x + maxWidth) + "," + (y + maxHeight) + ")");
            VideoJniBridge.INSTANCE.yyvideo_addWaterMark(decodedBuffer.array(), watermarkBmp.getWidth(), watermarkBmp.getHeight(),
                    viewWidth, viewHeight, x, y, x + maxWidth, y + maxHeight, Orientation.PORTRAIT.ordinal(), uid);
            // The bitmap is recycled only after native code has received the copied bytes.
            watermarkBmp.recycle();
            mAddedWatermark = true;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns -1 when no watermark was added by this object, so a second removal is a no-op.
     */
    public int removeWaterMark() {
        if (mAddedWatermark) {
            long uid = mVideoId.uid;
            Logger.e("YYVideo", "removeWaterMark uid: " + uid);
            VideoJniBridge.INSTANCE.yyvideo_removeWaterMark(uid);
            mAddedWatermark = false;
            return 0;
        }

        return -1;
    }

    public void clearFirstVideoFrameFlag(long videoId) {
        VideoJniBridge.INSTANCE.yyvideo_clearFirstVideoFrameFlag(videoId);
    }

    public FaceNumCallback getFaceNumResultCB;
    public void setFaceNumCallback(FaceNumCallback cb) {
        getFaceNumResultCB = cb;
    }

    private boolean getFaceNumFlag;
    /**
     * If the effect render is not working yet, only a pending flag is set and no callback is made
     * now.
     */
    public void getFaceNum() {
        if (mEffectRender.isEffectRenderWorking()) {
            getFaceNumResultCB.onFaceNumResult(mEffectRender.getFaceNumRender());
        } else {
            getFaceNumFlag = true;
        }
    }

    /**
     * Does nothing unless dumpVideoFrame is set. The file name is appended to a fixed directory,
     * and the stream stays open if write throws.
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

    GLSurfaceView mShowView;
    private GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;
    private final EffectRender mEffectRender;
    private RgbaRenderFilter mCustomRenderFilter;

    /**
     * Clears to opaque black before drawing the given texture id with the custom filter, and
     * always releases the program afterwards.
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

    private boolean mVideoPlaying = false;

    private void setConfigEncParam(int resolution, int fps, boolean forceOpen) {
        resolution = getResoultionTypeWidthOrientation(mUserSetVideoCaptureOrientation, resolution);
        Logger.i("YYVideo", "set maxVideoEncoderConfiguration:" + resolution + " ,maxFrameRate:" + fps);
        // Frame rate is capped at 30, and zero or negative maps to -1 before it reaches native
        // code; e.g. 60 becomes 30 and 0 becomes -1.
        mMaxCaptureFrameRate = fps <= 0 ? -1: fps > 30? 30: fps;
        VideoJniBridge.INSTANCE.yyvideo_setConfigEncParam(resolution, mMaxCaptureFrameRate, forceOpen);
    }

    private void selectResolutionType(int priorResolutionType, boolean forceCaptureFormat) {
        priorResolutionType = getResoultionTypeWidthOrientation(mUserSetVideoCaptureOrientation, priorResolutionType);
        int resolcutionSize = VideoJniBridge.INSTANCE.yyvideo_getConfigResolutionSize(priorResolutionType);
        // The native size packs width in the high 16 bits and height in the low 16 bits, e.g.
        // 0x050002D0 gives 1280 x 720.
        int w = resolcutionSize >> 16;
        int h = resolcutionSize&0xffff;
        Logger.i("YYVideo", "setConfigResolutionType " + priorResolutionType + " width " + w + " height " + h);

        // A zero or negative half means no usable size for this type, so the previous preferred
        // encode size is kept.
        if (w > 0 && h > 0) {
            mPreferEncodeWidth = w;
            mPreferEncodeHeight = h;
        }

        VideoJniBridge.INSTANCE.yyvideo_setConfigResolutionType(priorResolutionType, forceCaptureFormat);
    }

    private RenderData glRenderData;
    public ReentrantLock imageDataLock;
    private Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    /**
     * Holds imageDataLock while iterating, so the view map must not be changed under this lock by
     * the same loop.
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

    public ScreenCaptureController mScreenCaptureController;

    private boolean detectCamera2Support() {
        // Release string "5.1" compares part by part against 5.1.0: "6.0" returns true at the
        // first part, "5.0.2" returns false at the second. An exact "5.1" or "5.1.0" runs off the
        // loop and returns false, so only versions strictly above 5.1.0 count.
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

    /**
     * Deprecated custom capture means the active camera control is this object's own
     * CustomCaptureCtrl instance.
     */
    private boolean isDeprecatedCustomCapture() {
        return mCustomCaptureCtrl == mCameraCtrl;
    }
    
    private boolean isNewCustomCaptureEnable() {
        return mCustomVideoCaptureEnable;
    }

}
