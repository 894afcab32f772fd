package com.ralbevan.mobile.videosdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralbevan.mobile.mediasdk.IPInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import media.sdk.core.jni.VideoJni;
import app.log.Logger;

public class YYVideo extends YYVideoInterface{
    public int mEncodeWidth = 320;
    public int mEncodeHeight = 180;
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;

    volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();

    public TextureViewRender mRender;
    private GLES20ImageRender mShowViewGles20Render;
    private OnVideoStatusListener mVideoStatusListener = null;
    private List<Runnable> mFirstIFrameNotificationList;

    public boolean running;
    public boolean mEncodeASMDisabled;
    public boolean mEncodeOutputDelayed;
    public boolean mDecodeOutputDelayed;
    public boolean mSWEncoderOversized;
    public boolean mEncodeInvalidCodec;
    public boolean mAudioLibNotLoaded;
    public ReentrantLock renderLock;

    private boolean mIsInP2pMode;
    private boolean mVideoPlaySmoothStatus;
    private ICameraCtrl mCameraCtrl;
    private OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;

    /**
     * Runs on the Looper it is built with; the fields it writes are plain, so readers on other
     * threads may not see the updates at once.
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

                    // The list is shared with code that drains it off this thread, so every add
                    // holds the list's monitor; the listener is read only when the runnable runs,
                    // not when it is queued.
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
                    VideoJni.instance.yyvideo_getEncodeSizes(l1);
                    // Sizes of zero or less are ignored, so the fields keep their last good
                    // values; before any valid report they stay at the 320x180 defaults.
                    if (l1[0] > 0 && l1[1] > 0) {
                        mEncodeWidth = l1[0];
                        mEncodeHeight = l1[1];
                    }

                    // Both slots are cleared so that a native call that writes nothing falls into
                    // the else branch and the old encode size is not reused as the picture size.
                    l1[0] = l1[1] = 0;
                    VideoJni.instance.yyvideo_getEncodePictSizes(l1);
                    if (l1[0] > 0 && l1[1] > 0) {
                        mEncodePictWidth = l1[0];
                        mEncodePictHeight = l1[1];
                    } else {
                        mEncodePictWidth = mEncodeWidth;
                        mEncodePictHeight = mEncodeHeight;
                    }

                    // The renders are refreshed only while running; a size change that arrives
                    // while stopped still updates the fields, so the next display update picks it
                    // up.
                    if (running) {
                        // renderLock is held across both updateDisplay calls so that other users
                        // of renderLock never see one render updated and the other not.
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
                    // Codes 5013 to 5018 only latch a flag to true; nothing in this handler ever
                    // sets them back to false.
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
                    // Drawing is resumed even when no camera was open, so this message always
                    // leaves drawing unpaused.
                    setDrawPaused(false);
                }
                    break;
                case 12001:
                {
                    // The long is cut to int before being widened back to long, so only the low 32
                    // bits of the value reach the listener.
                    long info = (int) b.getLong("info");
                    if(mVideoStatusListener != null)
                        mVideoStatusListener.onVideoStatusChange(12001, (int)info);
                }
                    break;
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
                    // Each index expects ips, tcplist and udplist to have at least size entries; a
                    // shorter array or a missing key throws here on the handler thread.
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
                        // Ports are boxed into new lists per address, so the listener gets one
                        // IPInfo per entry in the order given by ips.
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
                    // Any nonzero value counts as smooth; the flag is stored before the listener
                    // runs, so a read from within the callback sees the new state.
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
                // The p2p flag is set before the listener is told, so a read from within the
                // callback already sees the new mode.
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
                // Unlisted codes, including any without a bundle payload, are passed on with only
                // the message code.
                default:
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(msg.what);
                    }
                    break;
        }
    }
}

    /**
     * Each overload matches one payload shape; which overload a code uses is fixed by the handler
     * above.
     */
    public interface OnVideoStatusListener{
        void onVideoStatusChange(int rcvd);
        void onVideoStatusChange(int what, long extra);
        void onVideoStatusChange(int what, long key, long value);
        void onVideoStatusChange(int what, List<IPInfo> infoList,
                                 long sessionid, long sid, byte[] cookie, int type, int redirectCount);
        void onVideoStatusChange(int what, long uid, long sid, short reason);
        void onVideoStatusChange(int what, long[] infos);
    }

    /**
     * Describes a crop rectangle within a widthBase by heightBase frame; every field starts at
     * zero.
     */
    public static class CropInfo {
        public int widthBase = 0;
        public int heightBase = 0;
        public int cropLeft = 0;
        public int cropTop = 0;
        public int cropRight = 0;
        public int cropBottom = 0;

        @Override
        public String toString() {
            return "[" + widthBase + "x" + heightBase + "]" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
        }
    };

    public static enum Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    public static enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

        /**
         * Any value other than 1, including negative ones, maps to STREAM_RENDER_MODE_FIRST.
         */
        public static RenderModePriority valueOf(int vp) {
            switch (vp) {
                case 0:
                default:
                    return STREAM_RENDER_MODE_FIRST;
                case 1:
                    return SHOW_VIEW_RENDER_MODE_FIRST;
            }
        }
    }

    public static enum RenderMode {
        FIT_CENTER( 0 ),
        CENTER_CROP( 1 ),
        NONE( 2 );

        /**
         * The initializer is always replaced by the constructor argument.
         */
        private int val = 2;
        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Values 0 and 1 map to FIT_CENTER and CENTER_CROP; every other value becomes NONE.
         */
        public static RenderMode valueOf(int vp) {
            switch (vp) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }
    }

    public static enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE,
    }

    public static enum VideoDisconnectErrorType {
        TOKEN_ERROR(401);

        private final int value;

        VideoDisconnectErrorType(int value) {
            this.value = value;
        }

        /**
         * Returns the numeric code of the error, for example 401 for TOKEN_ERROR.
         */
        public int VideoDisconnectErrorType() {
            return value;
        }
    }

}
