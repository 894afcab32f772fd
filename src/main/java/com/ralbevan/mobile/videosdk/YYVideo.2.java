package com.ralbevan.mobile.videosdk;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import media.sdk.internal.jni.JniBridge;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {

    private volatile boolean mIsVideoMuted;

    private boolean mIsSdkCreated = false;
    //camera相关
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    //业务层指定编码分辨率
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    private int mLastCustomWidth = -1;
    private int mLastCustomHeight = -1;

    private boolean portrait = false;

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    //render相关.

    private GLES20ImageRender mShowViewGles20Render;

    public enum RenderMode {
        FIT_CENTER(0x00),
        CENTER_CROP(0x01),
        NONE(0x02);
        private int val = 0x02;

        RenderMode(int value) {
            this.val = value;
        }

        /**
         * Any value other than 0 or 1 maps to NONE.
         */
        public static RenderMode valueOf(int value) {
            switch (value) {
                case 0x00:
                    return FIT_CENTER;
                case 0x01:
                    return CENTER_CROP;
                default:
                    return NONE;
            }

        }

    }

    public byte[] cameraBufData = null;

    boolean isCamera2Supported = detectCamera2Support();

    volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();

    public interface IMediaSideCallback {
        void onRecvMediaSideInfo(long elapseMS, ByteBuffer data, int dataLen);
    }

    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int frameType, int width, int height,
                                 int bufferLength, int stride, long timestamp);
    }

    // 视频帧回调observer
    private IVideoFrameObserver mVideoFrameObserver = null;

    GLSurfaceView mShowView;
    private Yuv420pFrameProcessor mYuv420pFrameProcessor;

    private byte[] mCustomTransformedData;
    // 自定义采集RGBA, YV12相关
    private byte[] mCustomRgbaData;
    private RgbaRenderFilter mCustomRenderFilter;
    private FrameBuffer mCustomFramebuffer;
    private final Object mCustomVideoCaptureLock;

    private byte[] mCacheYuv;

    //绿幕抠图相关，背景帧
    public class BackgroundData {
        public byte[] rgbaBuf;
        public boolean updated = false;
        public int width;
        public int height;
    }

    private BackgroundData mBackgroundData;
    public ReentrantLock mBGDataLock;

    private RenderData glRenderData;
    //图片渲染全局锁
    public ReentrantLock imageDataLock;

    @Override
    public void joinPKChannel(long fanClubId, long pkHostUid, int pkAppId,
                                byte[] pkToken, List<IPInfo> pkReplies, byte[] extraInfo,
                                int timeoutMillisecond, int switchActive) {
        // PK mode is set and the vertex buffer rebuilt before joining, so the local view already
        // has the PK layout when the channel starts.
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
        // Camera2 can be turned on only when the device supports it. Passing true on an
        // unsupported device still returns false.
        isCamera2Supported = detectCamera2Support() && enable;
        return isCamera2Supported;
    }

    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95f;
    private AtomicInteger mBlackFrameCounter;
    private AtomicInteger mOtherFrameCounter;

    /**
     * Takes one custom-capture frame in memory and encodes it. It returns 0 on success, or a
     * negative code: -1 custom capture is off, -2 the buffer, length or param is missing or zero,
     * -3 the width or height is zero, -4 the length is larger than the buffer's capacity, -5 video
     * is muted, -6 the length does not match the format.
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

        // Only format ordinals 0 and 1 have their length checked here. Any other format goes on
        // without a size check.
        switch (videoFrameParam.mFormat.ordinal()) {
            case 0: // YUV420
                // A YUV420 frame is width*height*3/2 bytes. For example, 320x240 gives 115200
                // bytes.
                if (rawDataLength != videoFrameParam.mWidth * videoFrameParam.mHeight * 3 / 2) {
                    return -6;
                }
                break;
            case 1: // RGBA
                // An RGBA frame is 4 bytes per pixel. For example, 320x240 gives 307200 bytes.
                if (rawDataLength != videoFrameParam.mWidth * videoFrameParam.mHeight * 4) {
                    return -6;
                }
        }

        long millisecond_timestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        boolean sizeChanged = false;

        // The last size starts at -1, so the first frame always counts as a size change and calls
        // yyvideo_setSize. After that the native size is updated only when the dimensions change.
        if ((mLastCustomWidth != videoFrameParam.mWidth) ||
                (mLastCustomHeight != videoFrameParam.mHeight)) {
            sizeChanged = true;
        }
        mLastCustomWidth = videoFrameParam.mWidth;
        mLastCustomHeight = videoFrameParam.mHeight;

        if (sizeChanged) {
            JniBridge.proxy.yyvideo_setSize(-1, -1, videoFrameParam.mWidth, videoFrameParam.mHeight);
        }

        // RGBA input is converted to YUV420 before encoding. The cached YUV buffer is reused while
        // the frame size stays the same, and rawData is pointed at it from here on.
        if (videoFrameParam.mFormat.ordinal() == 1) {
            if (mCacheYuv == null || mCacheYuv.length != videoFrameParam.mWidth * videoFrameParam.mHeight * 3 / 2) {
                mCacheYuv = new byte[videoFrameParam.mWidth * videoFrameParam.mHeight * 3 / 2];
            }
            AutoToucherWrapper.bigo_rgbaToYuv420(mCacheYuv, rawData, videoFrameParam.mWidth,
                    videoFrameParam.mHeight, videoFrameParam.mWidth, 601);
            rawData = ByteBuffer.wrap(mCacheYuv);
        }

        boolean extraFlag = isNewCustomCaptureEnable();
        JniBridge.proxy.yyvideo_encode_via_bytebuffer(rawData, rawDataLength, videoFrameParam.mWidth,
                videoFrameParam.mHeight, millisecond_timestamp
                , true, mIsVideoMuted, 0, Orientation.PORTRAIT.ordinal(),
                JniBridge.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, true, extraFlag);

        // Counts black frames against all other frames. A frame counts as black using level 32 and
        // ratio 0.95. The check reads rawData.array(), so rawData needs an accessible backing
        // array.
        if (AutoToucherWrapper.IsBlackFrame(rawData.array(), videoFrameParam.mWidth, videoFrameParam.mHeight, BLACK_LEVEL, BLACK_RATIO)) {
            mBlackFrameCounter.incrementAndGet();
        } else {
            mOtherFrameCounter.incrementAndGet();
        }
        return 0;
    }

    /**
     * Takes an OpenGL texture as a custom-capture frame. It draws the texture into an offscreen
     * framebuffer, reads back RGBA, converts it to YUV420, applies rotation and mirroring, and
     * encodes the result. It must run on a thread with a current GL context. Every failure returns
     * silently after logging.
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
            // Filter, framebuffer and buffer swaps happen under mCustomVideoCaptureLock, so
            // concurrent callers cannot resize or replace them in the middle of a frame.
            synchronized (mCustomVideoCaptureLock) {
                if (mCustomRenderFilter == null) {
                    mCustomRenderFilter = new RgbaRenderFilter(true);
                    mCustomRenderFilter.init();
                }

                if (!mCustomRenderFilter.isInitialized()) {
                    Logger.error("YYVideo", "sendCustomVideoCaptureTextureData failed to initialize RgbaRenderFilter");
                    return;
                }

                // The cached raw size is updated only after the framebuffer initialises. If init
                // fails, the next call sees a size change again and retries.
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
                        // An uninitialised framebuffer is dropped, so a later call builds a new
                        // one instead of drawing into a broken one.
                        mCustomFramebuffer = null;
                    }
                    if (mCustomFramebuffer == null) {
                        Logger.error("YYVideo", "sendCustomVideoCaptureTextureData init frameBuffer failed");
                        return;
                    }

                    mCameraRawWidth = width;
                    mCameraRawHeight = height;
                    // The readback buffer holds 4 bytes per pixel. For example, 640x480 gives
                    // 1228800 bytes.
                    mCustomRgbaData = new byte[mCameraRawWidth * mCameraRawHeight * 4];
                }

                byte[] data = mYuv420pFrameProcessor.getCameraBufData();

                GLES20.glViewport(0, 0, mCameraRawWidth, mCameraRawHeight);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                mCustomFramebuffer.bind();
                // These glGetError calls clear pending GL error flags around the draw and
                // readback. Their results are not used.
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

                // Any rotation other than 0, 90, 180 or 270 is logged and handled as 0.
                if (!(isDirectYuv || isRot90 || isRot180 || isRot270)) {
                    Logger.error("YYVideo", "sendCustomVideoCaptureTextureData: rotation only support 0,90,180,270");
                    isDirectYuv = true;
                }

                if (isDirectYuv) {
                    serverWidth = width;
                    serverHeight = height;
                    if (isRot180) {
                        VideoTransform.upsideDownYv12(cameraBufData, width, height);
                    }
                } else {
                    if (mCustomTransformedData == null || mCustomTransformedData.length !=
                            width * height * 3 / 2) {
                        mCustomTransformedData = new byte[width * height * 3 / 2];
                    }
                    if (isRot270) {
                        AutoToucherWrapper.bigo_rotate270(mCustomTransformedData, cameraBufData, width, height);
                    } else {
                        AutoToucherWrapper.bigo_rotate90(mCustomTransformedData, cameraBufData, width, height);
                    }
                    // The buffers are swapped instead of copied. cameraBufData now holds the
                    // rotated frame, and the old array becomes the scratch buffer for the next
                    // rotation, so no per-frame allocation is needed while the size stays the
                    // same.
                    byte[] tempArray = mCustomTransformedData;
                    mCustomTransformedData = cameraBufData;
                    cameraBufData = tempArray;

                    // For 90 and 270 the output dimensions are swapped. For example, a 640x480
                    // texture is sent as 480x640.
                    serverWidth = height;
                    serverHeight = width;
                }

                boolean sizeChanged = false;
                // This last-size state is shared with the ByteBuffer path. Switching between the
                // two paths with different sizes also triggers yyvideo_setSize.
                if ((mLastCustomWidth != serverWidth) || (mLastCustomHeight != serverHeight)) {
                    sizeChanged = true;
                }
                mLastCustomWidth = serverWidth;
                mLastCustomHeight = serverHeight;

                if (sizeChanged) {
                    JniBridge.proxy.yyvideo_setSize(-1, -1, serverWidth, serverHeight);
                }

                if (mirror) {
                    VideoTransform.convertMirroredImageYv12(cameraBufData, serverWidth, serverHeight);
                }
            }

            boolean extraFlag = isNewCustomCaptureEnable();
            long millisecond_timestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
            // The encode call runs after the lock is released, and it uses the size and buffer
            // chosen inside the lock.
            JniBridge.proxy.yyvideo_encode(cameraBufData, serverWidth, serverHeight, millisecond_timestamp
                    , mirror, mIsVideoMuted, 0, Orientation.PORTRAIT.ordinal()
                    , JniBridge.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal()
                    , RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, mirror, extraFlag);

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
        mIsVideoMuted = muted;
        // The screen capture controller follows the same mute state as camera capture.
        mScreenCaptureController.muteVideo(muted);
        if (mIsVideoMuted) {
            JniBridge.proxy.yyvideo_stopLowQualityMonitor();
        } else {
            // On unmute, the low quality monitor restarts only when a camera is open. Holding
            // cameraLock keeps mCamera from changing during the check.
            cameraLock.lock();
            try {
                if (null != mCamera)
                    JniBridge.proxy.yyvideo_startLowQualityMonitor();
            } finally {
                cameraLock.unlock();
            }
        }
    }

    @Override
    public void muteLocalVideoStream(boolean muted) {
        Logger.debug("YYVideo", "muteLocalVideoStream:muted=" + muted);
        // Native calls are skipped until the SDK has been created, so before that these setters do
        // nothing.
        if (mIsSdkCreated) {
            JniBridge.proxy.yyvideo_mute_local_video_stream(muted);
        }
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        Logger.debug("YYVideo", "muteRemoteVideoStream:uid=" + uid + " muted=" + muted);
        if (mIsSdkCreated) {
            JniBridge.proxy.yyvideo_mute_remote_video_stream(uid, muted);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        Logger.debug("YYVideo", "muteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            JniBridge.proxy.yyvideo_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        Logger.debug("YYVideo", "setDefaultMuteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            JniBridge.proxy.yyvideo_set_default_mute_all_remote_video_streams(muted);
        }
    }

    //申请麦位
    @Override
    public void enableMic(long sid, boolean enable, int micNum, String msgVerify, boolean isClient, int uri) {
        Logger.debug("YYVideo", "enableMic:sid=" + sid + " enable=" + enable + " micNum=" + micNum);
        if (mIsSdkCreated) {
            JniBridge.proxy.yyvideo_enable_mic(sid, enable, micNum, msgVerify, isClient, uri);
        }
    }

    /**
     * 查询房间用户列表
     */
    public void getRoomUserList(long sid, int batchSeq) {
        Logger.debug("YYVideo", "getRoomUserList:sid=" + sid + " batchSeq=" + batchSeq);
        if (mIsSdkCreated) {
            JniBridge.proxy.yyvideo_get_room_user_list(sid, batchSeq);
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
            JniBridge.proxy.yyvideo_set_room_prio_user_list(sid, prioUids);
        }
    }


    public ScreenCaptureController mScreenCaptureController;

    /**
     * 设置编码后的的分辨率
     */
    @Override
    public void setEncodeResolution(final int width, final int height) {
        Logger.info("YYVideo", "setEncodeResolution:" + width + "x" + height);
        mPreferEncodeWidth = width;
        mPreferEncodeHeight = height;
    }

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
        setConfigEncParam(bps, fps, true);
    }

    /*************************media side接口:发送方信息，接收方一个回调******************/
    public void sendMediaSideInfo(ByteBuffer sideInfo) {
        // Copies the remaining bytes of sideInfo and advances its position to the limit, so the
        // caller's buffer is consumed.
        byte[] media_side_info = new byte[sideInfo.remaining()];
        sideInfo.get(media_side_info, 0, sideInfo.remaining());
        JniBridge.proxy.yyvideo_sendMediaSideInfo(media_side_info);
    }

    public void setMediaSideCallback(IMediaSideCallback pListener) {
        JniBridge.proxy.setMediaSideCallback(pListener);
    }

    /*************************视频帧观察者接口******************/

    /**
     * 设置接收和发送的视频帧的回调接口
     */
    public void setVideoFrameObserver(IVideoFrameObserver pListener) {
        mVideoFrameObserver = pListener;
    }

    /**
     * 设置背景图片
     */
    public void setBackgroundDisplay(byte[] rgbadata, int width, int height) {
        Logger.info("YYVideo", "setBackgroundDisplay");

        // Width and height are rounded down to even numbers. For example, 641x481 becomes 640x480.
        int alignedWidth = width / 2 * 2;
        int alignedHeight = height / 2 * 2;
        if (null == rgbadata || alignedWidth <= 0 || alignedHeight <= 0) {
            return;
        }
        int length = alignedWidth * alignedHeight * 4;

        mBGDataLock.lock();
        try {
            // The background buffer is reallocated only when it is too small. Otherwise the
            // existing one is reused, even if it is larger than needed.
            if (mBackgroundData == null || mBackgroundData.rgbaBuf == null || mBackgroundData.rgbaBuf.length < length) {
                mBackgroundData = new BackgroundData();
                mBackgroundData.rgbaBuf = new byte[length];
            }

            // When both sides are already even, the whole source array is copied in one go. This
            // relies on rgbadata fitting in rgbaBuf.
            if ((alignedWidth == width) && (alignedHeight == height))/*满足对齐条件，直接做数据拷贝*/ {
                System.arraycopy(rgbadata, 0, mBackgroundData.rgbaBuf
                        , 0, rgbadata.length);
            } else {
                //不满足对齐的条件，一行一行拷贝
                int nSrcPos = 0, nDstPos = 0;
                // Rows are copied at the source stride width*4 but packed at alignedWidth*4, which
                // drops the odd last column. An odd last row is never copied. For example, width
                // 641 steps the source by 2564 bytes and the destination by 2560.
                for (int i = 0; i < alignedHeight; i++) {
                    System.arraycopy(rgbadata, nSrcPos, mBackgroundData.rgbaBuf, nDstPos, alignedWidth * 4);
                    nSrcPos += width * 4;
                    nDstPos += alignedWidth * 4;
                }

            }

            mBackgroundData.width = alignedWidth;
            mBackgroundData.height = alignedHeight;
            // The updated flag marks new background data for the renderer. The render request is
            // made after the lock is released.
            mBackgroundData.updated = true;
        } finally {
            mBGDataLock.unlock();
        }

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
        Logger.info("YYVideo", "clearRenderData");
        imageDataLock.lock();
        try {
            if (null != glRenderData) {
                // The render data is reset under imageDataLock, the same lock the image renderer
                // takes, so a frame is never drawn from half-cleared fields.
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
        // In portrait the capture size is passed as is. Otherwise width and height are swapped, so
        // the default 320x240 is sent as 240x320.
        JniBridge.proxy.yyvideo_setSize(-1, -1
                , portrait ? mCaptureWidth : mCaptureHeight, portrait ? mCaptureHeight : mCaptureWidth);
    }

    public int[] roiAndOrientationOutput;
}
