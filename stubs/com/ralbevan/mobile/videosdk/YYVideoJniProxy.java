package com.ralbevan.mobile.videosdk;

import android.os.Messenger;
import android.os.SystemClock;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.HardwareCodecManager;

/**
 * Stand-in for the native video SDK binding (the maker's library can't be had). It keeps what it
 * is handed (sizes, switches, listeners, the last frame given to the encoder) so the Java engine
 * runs and its state can be read back; it encodes, sends and decodes nothing, so no native event
 * and no remote frame ever comes back.
 */
public class YYVideoJniProxy {

    /** Native-to-Java decoded frame path; set by YYVideo.bind(). */
    public interface IDecodeCallback {
        void onDecodeCallback(OutputBuffer buffer, long timestamp, int width, int height, byte slotIndex,
                              int mixMode, long[] blendUids, int cropLeft, int cropRight, int cropWidth,
                              int cropHeight, int orientation, int cropMode, int colorMatrix, int robotFrameType,
                              byte orientationByte, byte orientationFlag, byte renderMode, boolean isPkMode,
                              boolean needMirrored);

        void onDecodeCallbackAtlas(OutputBuffer buffer, int renderFrameNum, long uidToMirror, int renderWidthBase,
                                   int renderHeightBase, int[] renderWidthArray, int[] renderHeightArray,
                                   int[] renderSlotIndexArray, long[] blendUids, int[] renderLeftArray,
                                   int[] renderRightArray, int[] renderTopArray, int[] renderBottomArray,
                                   int[] colorMatrixArray, int[] isFullRangeArray, int[] renderModeArray,
                                   boolean isFrontCamera);
    }

    /** A decoded picture handed over by native code. */
    public static class OutputBuffer {
        public final ByteBuffer data;

        public OutputBuffer(ByteBuffer data) {
            this.data = data;
        }

        /** Copies the picture into {@code dst} from its start, as far as both reach. */
        public void copy(ByteBuffer dst) {
            ByteBuffer src = data.duplicate();
            src.rewind();
            dst.rewind();
            int n = Math.min(src.remaining(), dst.remaining());
            src.limit(n);
            dst.put(src);
            dst.rewind();
        }
    }

    public boolean fixGameOrientation;
    public AppType currentAppType = AppType.Unknown;
    public AppSubType currentAppSubType = AppSubType.Unknown;

    /** Calls and switches the engine handed over, by name (last value wins). */
    public final Map<String, Object> settings = new HashMap<>();

    public Messenger messenger;
    public IDecodeCallback decodeCallback;
    public YYVideo.IMediaSideCallback mediaSideCallback;
    public boolean sdkCreated;
    public boolean capturePaused;
    public boolean videoPlaying;
    public int captureWidth, captureHeight, encodeWidth = 320, encodeHeight = 180;
    public int configResolutionType = -1;
    public int encodedFrames;
    public int cameraFrames;
    public byte[] lastEncodedFrame;
    public int lastEncodeWidth, lastEncodeHeight;
    public long lastEncodeTimestamp;
    public int[] lastWatermark;
    public long lastWatermarkUid;
    public byte[] lastMediaSideInfo;

    private void put(String name, Object value) {
        synchronized (settings) {
            settings.put(name, value);
        }
    }

    public Object setting(String name) {
        synchronized (settings) {
            return settings.get(name);
        }
    }

    // ---- static helpers ----

    public static long yyvideo_get_millisecond_timestamp() {
        return SystemClock.uptimeMillis();
    }

    public static void fillByteBuffer(ByteBuffer buffer, byte value, int offset, int length) {
        int end = Math.min(buffer.capacity(), offset + length);
        for (int i = Math.max(0, offset); i < end; i++) {
            buffer.put(i, value);
        }
    }

    /** Packs three image planes (with pixel and row strides) into one I420 picture. */
    public static void getYuv420pFromImagePlane(byte[] out, int width, int height,
                                                ByteBuffer y, int yPixelStride, int yRowStride,
                                                ByteBuffer u, int uPixelStride, int uRowStride,
                                                ByteBuffer v, int vPixelStride, int vRowStride) {
        int pos = 0;
        pos = copyPlane(out, pos, width, height, y, yPixelStride, yRowStride);
        pos = copyPlane(out, pos, width / 2, height / 2, u, uPixelStride, uRowStride);
        copyPlane(out, pos, width / 2, height / 2, v, vPixelStride, vRowStride);
    }

    private static int copyPlane(byte[] out, int pos, int w, int h, ByteBuffer plane, int pixelStride, int rowStride) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w && pos < out.length; col++) {
                int idx = row * rowStride + col * pixelStride;
                out[pos++] = idx < plane.limit() ? plane.get(idx) : 0;
            }
        }
        return pos;
    }

    // ---- plumbing ----

    public void registerMessenger(Messenger m) {
        messenger = m;
    }

    public void unregisterMessenger() {
        messenger = null;
    }

    public void setDecodeCallback(IDecodeCallback cb) {
        decodeCallback = cb;
    }

    public void setMediaSideCallback(YYVideo.IMediaSideCallback cb) {
        mediaSideCallback = cb;
    }

    public int getDecoderCfg() {
        Object v = setting("peerDecoderCfg");
        return v == null ? 0 : (Integer) v;
    }

    public int hwEncoderFlags;
    public int hwDecoderFlags;
    public HardwareCodecManager.CodecInfo[] hwEncoderEntries;
    public HardwareCodecManager.CodecInfo[] hwDecoderEntries;

    public void initHardwareCodec(int encoderFlags, HardwareCodecManager.CodecInfo[] encoderEntries, int decoderFlags,
                                  HardwareCodecManager.CodecInfo[] decoderEntries) {
        hwEncoderFlags = encoderFlags;
        hwEncoderEntries = encoderEntries;
        hwDecoderFlags = decoderFlags;
        hwDecoderEntries = decoderEntries;
        put("hardwareCodec", true);
    }

    public void unInitHardwareCodec() {
        put("hardwareCodec", false);
    }

    // ---- instance life ----

    public void yyvideo_set_build_info(int versionCode, String versionName, String tag, boolean debug, String os, int sdk) {
        put("buildInfo", versionName + "/" + versionCode);
    }

    public void yyvideo_createVideoSdkIns(int appType, int appSubType) {
        sdkCreated = true;
    }

    public void yyvideo_releaseVideoSdkIns() {
        sdkCreated = false;
    }

    public void yyvideo_releaseAll() {
        put("released", true);
    }

    public void yyvideo_setAppId(int appId) {
        put("appId", appId);
    }

    public void yyvideo_setAppType(int appType, int appSubType) {
        put("appType", appType);
    }

    // ---- capture and encode ----

    public int yyvideo_encode(byte[] data, int width, int height, long timestamp, boolean mirror, boolean skipEncoder,
                              int frameType, int orientation, int orientationFlag, int renderMode,
                              int[] roiAndOrientationOutput, boolean needMirror, boolean extraFlag) {
        synchronized (settings) {
            if (!skipEncoder) {
                encodedFrames++;
            }
            lastEncodedFrame = data;
            lastEncodeWidth = width;
            lastEncodeHeight = height;
            lastEncodeTimestamp = timestamp;
        }
        return 0;
    }

    public int yyvideo_encode_via_bytebuffer(ByteBuffer data, int length, int width, int height, long timestamp,
                                             boolean mirror, boolean skipEncoder, int frameType, int orientation,
                                             int orientationFlag, int renderMode, int[] roiAndOrientationOutput,
                                             boolean needMirror, boolean extraFlag) {
        byte[] copy = new byte[Math.min(length, data.capacity())];
        data.duplicate().get(copy);
        return yyvideo_encode(copy, width, height, timestamp, mirror, skipEncoder, frameType, orientation,
                orientationFlag, renderMode, roiAndOrientationOutput, needMirror, extraFlag);
    }

    public int yyvideo_encode_withROI(byte[] data, int width, int height, long timestamp, boolean mirror,
                                      boolean skipEncoder, int frameType, int[] roiIn, byte orientation, int[] roiOut) {
        return yyvideo_encode(data, width, height, timestamp, mirror, skipEncoder, frameType, orientation, 0, 0,
                roiOut, false, false);
    }

    public void yyvideo_setSize(int cameraWidth, int cameraHeight, int width, int height) {
        if (cameraWidth > 0) {
            captureWidth = cameraWidth;
            captureHeight = cameraHeight;
        }
        encodeWidth = width;
        encodeHeight = height;
    }

    public void yyvideo_setCapturePaused(boolean paused) {
        capturePaused = paused;
    }

    public void yyvideo_setDisableResolutionChange(int disable) {
        put("disableResolutionChange", disable);
    }

    public void yyvideo_incCameraFrameCount() {
        synchronized (settings) {
            cameraFrames++;
        }
    }

    public void yyvideo_startLowQualityMonitor() {
        put("lowQualityMonitor", true);
    }

    public void yyvideo_stopLowQualityMonitor() {
        put("lowQualityMonitor", false);
    }

    public void yyvideo_setVideoPlaying(boolean playing) {
        videoPlaying = playing;
    }

    public void yyvideo_getEncodeSizes(int[] sizes) {
        sizes[0] = encodeWidth;
        sizes[1] = encodeHeight;
    }

    public void yyvideo_getEncodePictSizes(int[] sizes) {
        yyvideo_getEncodeSizes(sizes);
    }

    /** Width in the high 16 bits and height in the low 16 bits of a resolution type's size. */
    public int yyvideo_getConfigResolutionSize(int type) {
        if (type < 0 || type >= RESOLUTION_SIZES.length) {
            return 0;
        }
        int[] wh = RESOLUTION_SIZES[type];
        return (wh[0] << 16) | wh[1];
    }

    /** Width and height of each resolution type, in VideoResolutionConfigType's order. */
    private static final int[][] RESOLUTION_SIZES = {
            {720, 1280}, {540, 960}, {480, 854}, {360, 640}, {270, 480}, {180, 320}, {320, 360},
            {1280, 720}, {960, 540}, {854, 480}, {640, 360}, {480, 270}, {320, 180}};

    public void yyvideo_setConfigResolutionType(int type, boolean force) {
        configResolutionType = type;
    }

    public void yyvideo_setConfigEncParam(int resolution, int fps, boolean force) {
        put("encParam", new int[]{resolution, fps});
    }

    public int yyvideo_getCongestionControlMode() {
        Object v = setting("congestionControl");
        return Boolean.TRUE.equals(v) ? 1 : 0;
    }

    // ---- stream switches ----

    public void yyvideo_mute_local_video_stream(boolean muted) {
        put("muteLocal", muted);
    }

    public void yyvideo_mute_remote_video_stream(long uid, boolean muted) {
        put("muteRemote:" + uid, muted);
    }

    public void yyvideo_mute_all_remote_video_streams(boolean muted) {
        put("muteAllRemote", muted);
    }

    public void yyvideo_set_default_mute_all_remote_video_streams(boolean muted) {
        put("defaultMuteAllRemote", muted);
    }

    public void yyvideo_enable_mic(long sid, boolean enable, int micNum, String msgVerify, boolean isClient, int uri) {
        put("mic", enable);
    }

    public void yyvideo_get_room_user_list(long sid, int batchSeq) {
        put("roomUserListQuery", batchSeq);
    }

    public void yyvideo_set_room_prio_user_list(long sid, long[] uids) {
        put("prioUids", uids);
    }

    public void yyvideo_sendMediaSideInfo(byte[] info) {
        lastMediaSideInfo = info;
    }

    public void yyvideo_setInteractiveUids(int[] seatIds, long[] uids, short[] left, short[] top, short[] right,
                                           short[] bottom, short[] orientation, short widthBase, short heightBase,
                                           long albumHostUid) {
        put("interactiveUids", uids);
    }

    // ---- watermark, blend, record ----

    public void yyvideo_addWaterMark(byte[] rgba, int width, int height, int viewWidth, int viewHeight, int left,
                                     int top, int right, int bottom, int orientation, long uid) {
        lastWatermark = new int[]{width, height, viewWidth, viewHeight, left, top, right, bottom, orientation};
        lastWatermarkUid = uid;
    }

    public void yyvideo_removeWaterMark(long uid) {
        lastWatermark = null;
    }

    public void yyvideo_clearFirstVideoFrameFlag(long videoId) {
        put("clearFirstFrame", videoId);
    }

    public void yyvideo_setCustomImageToBlend(byte[] yuv, int width, int height, int format, long imageId) {
        put("blend:" + imageId, new int[]{width, height});
    }

    public void yyvideo_removeCustomImageToBlend(long imageId) {
        put("blend:" + imageId, null);
    }

    public void yyvideo_enablePlayRecord(boolean enable, int mode) {
        put("playRecord", enable);
    }

    public int yyvideo_retrieveRecordVideoSize() {
        return 0;
    }

    public void yyvideo_playRecorderStart(long sessionId, int count, int[] a, int[] b, int[] c, byte[][] d, byte[] e,
                                          int[] f, int[] g, boolean[] h, byte[] i, int[] j, int[] k) {
        put("playRecorder", sessionId);
    }

    public void yyvideo_playRecorderStartProcess() {
        put("playRecorderProcess", true);
    }

    public void yyvideo_playRecorderCancelProcess() {
        put("playRecorderProcess", false);
    }

    // ---- keys and server data (none without the native SDK) ----

    public int yyvideo_getSecKey(byte[] out) {
        return 0;
    }

    public int yyvideo_getAesSecKey(byte[] out) {
        return 0;
    }

    public int yyvideo_getAesSalt(byte[] out) {
        return 0;
    }

    public int yyvideo_getVsIp() {
        return 0;
    }

    public int yyvideo_getKeyTcpAVSwitch() {
        return 0;
    }

    public int yyvideo_getKeyLoginPackageLengthRandom() {
        return 0;
    }

    // ---- hardware encoder output (called by MediaCodecEncoder2) ----

    public int yyvideo_hardware_encoder_put_frame(ByteBuffer input) {
        return 0;
    }

    public void yyvideo_hardware_encoder_putframe_succeed() {
    }

    public void yyvideo_hardware_encoder_reset_done() {
    }

    public void yyvideo_hardware_encoder_setconfig(ByteBuffer config, int offset, int size) {
    }

    public int yyvideo_hardware_encoder_frame_ready(ByteBuffer frame, int offset, int size, byte type) {
        return 0;
    }

    // ---- forwarded by YYVideoInterface ----

    public void yyvideo_set(String name, Object value) {
        put(name, value);
    }

    public void yyvideo_prepare(long uid, long sid, int appId, int sidTimestamp, byte extra, int timestamp, int ts,
                                byte[] cookie, byte[] token, byte[] version, byte[] model, byte[] deviceId) {
        put("prepare", uid);
    }

    public void yyvideo_joinChannel(long sid, int appId, int timestamp, int ts, List<IPInfo> proxies, byte[] token,
                                    int type) {
        put("joinChannel", sid);
    }

    public void yyvideo_networkOP(List<IPInfo> proxies, int type) {
        put("proxies", proxies);
    }

    public void yyvideo_leaveChannel() {
        put("joinChannel", null);
    }

    public void yyvideo_startVideo() {
        put("started", true);
    }

    public void yyvideo_stopVideo() {
        put("started", false);
    }

    public byte[] yyvideo_getVideoStatsEventsData(int type, long uid) {
        return new byte[0];
    }

    /** A statistic the native engine would count; 0 until something counts it. */
    public int yyvideo_stat(String name) {
        Object v = setting("stat:" + name);
        return v == null ? 0 : (Integer) v;
    }
}
