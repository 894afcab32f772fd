/*
 * Forms the Java side of the native video engine. Nearly every call goes straight to the shared
 * JniProxyHolder.proxy, either to a dedicated native method or to yyvideo_set with a string key
 * and a boxed value, and statistics come back by key through yyvideo_stat. Locally it keeps only
 * the local VideoId, whose uid and ssrcId are sent to the engine whenever they are set, and the
 * SdkDataListener. The abstract methods at the end are left to the concrete video class, and
 * setPlayerRole depends on one of them, setIsHost.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;

import java.util.List;
import java.util.Map;

import app.codec.HardwareCodecManager;
import app.log.Logger;
import videosdk.core.base.jni.JniProxyHolder;

/**
 * Base of YYVideo: the session, network and statistics calls of the video engine, each handed on
 * to the native binding, plus the listener types the engine reports through.
 */
public abstract class YYVideoInterface {

    /** Where one user's video sits in the shared layout, in the layout's base coordinates. */
    public static class InteractiveUserInfo {
        /**
         * The user whose video this placement describes.
         */
        public long uid;
        /**
         * The four edges are stored as 16-bit values in the layout's base coordinates.
         */
        public short left;
        public short top;
        public short right;
        public short bottom;
        public short orientation;
        /**
         * How the user's video is fitted into its rectangle.
         */
        public YYVideo.RenderMode renderMode;
    }

    /** The local user's identity in the video session. */
    public static class VideoId {
        public long uid;
        /**
         * Set by setSsrcId, which also sends it to the engine under the "ssrcId" key.
         */
        public byte ssrcId;
    }

    /** The owner's table of the UDP ports the engine receives on, by index. */
    public interface SdkDataListener {
        /**
         * The index is the key of the port table; getGlobalRecvUdpPortMap returns the same table
         * keyed by those indexes.
         */
        void insertGlobalRecvUdpPort(int index, long port);

        void eraseGlobalRecvUdpPort(int index);

        void clearGlobalRecvUdpPortMap();

        Map<Integer, Long> getGlobalRecvUdpPortMap();
    }

    /**
     * Receives the smooth or not-smooth playback state; register it with
     * setOnVideoPlaySmoothStatusListener.
     */
    public interface OnVideoPlaySmoothStatusListener {
        void onVideoPlaySmoothStatusUpdate(boolean smooth);
    }

    /**
     * Written by prepare, setUid and setSsrcId; the reference is final, so callers that hold it
     * see later updates.
     */
    public final VideoId mVideoId = new VideoId();
    /**
     * Stays null until setSdkDataListener is called.
     */
    protected SdkDataListener mSdkDataListener;

    /**
     * Every call passes through this one static binding, so all instances talk to the same native
     * engine.
     */
    private static YYVideoJniProxy proxy() {
        return JniProxyHolder.proxy;
    }

    /** Routes the engine's traffic through a proxy server (port and address as given). */
    public static void setProxy(boolean enable, int ip, short port) {
        // Puts the address in the bits above 16 and the port in the low 16 bits; the mask stops a
        // negative short from adding sign bits, e.g. port (short) 0x8000 stays 0x8000, not
        // 0xFFFF8000. Disabling sends null.
        proxy().yyvideo_set("proxy", enable ? ((long) ip << 16) | (port & 0xffff) : null);
    }

    // ---- session ----

    public void prepare(long uid, long sid, int appId, int sidTimestamp, byte extra, int timestamp, int ts,
                        byte[] cookie, byte[] token, byte[] version, byte[] model, byte[] deviceId) {
        // The uid is recorded locally as well as passed on, just as setUid does.
        mVideoId.uid = uid;
        proxy().yyvideo_prepare(uid, sid, appId, sidTimestamp, extra, timestamp, ts, cookie, token, version, model,
                deviceId);
    }

    public void joinChannel(long sid, int appId, int timestamp, int ts, List<IPInfo> proxies, byte[] token, int type) {
        proxy().yyvideo_joinChannel(sid, appId, timestamp, ts, proxies, token, type);
    }

    public void networkOP(List<IPInfo> proxies, int type) {
        proxy().yyvideo_networkOP(proxies, type);
    }

    public void handleReget(List<IPInfo> proxies, long sid, int type) {
        // Re-runs the same native networkOP call with the new proxy list and type.
        proxy().yyvideo_networkOP(proxies, type);
    }

    public void leaveChannel() {
        proxy().yyvideo_leaveChannel();
    }

    public void joinPKChannel(long fanClubId, long pkHostUid, int pkAppId, byte[] pkToken, List<IPInfo> pkReplies,
                              byte[] extraInfo, int timeoutMillisecond, int switchActive) {
        // Registers fanClubId under the "pkChannel" key; leavePKChannel clears that key by setting
        // it to null.
        proxy().yyvideo_set("pkChannel", fanClubId);
    }

    public void leavePKChannel(long fanClubId) {
        proxy().yyvideo_set("pkChannel", null);
    }

    public void startVideo() {
        proxy().yyvideo_startVideo();
    }

    public void setUid(long uid) {
        mVideoId.uid = uid;
        // Updates the local copy and the engine together, so mVideoId.uid matches what the engine
        // was last given.
        proxy().yyvideo_set("uid", uid);
    }

    public void setSsrcId(byte ssrcId) {
        mVideoId.ssrcId = ssrcId;
        proxy().yyvideo_set("ssrcId", ssrcId);
    }

    public void setSdkDataListener(SdkDataListener listener) {
        mSdkDataListener = listener;
    }

    // ---- configuration handed on as given ----

    public void enableDebug(boolean enable, int level) {
        // Local logging follows enable; the engine receives the level, or -1 when debugging is
        // off, e.g. (false, 3) sends -1.
        Logger.setDebugEnabled(enable);
        proxy().yyvideo_set("debugLevel", enable ? level : -1);
    }

    public void initLog() {
        proxy().yyvideo_set("log", true);
    }

    public void setLogHandler(Logger.MediaLogHandler handler) {
        proxy().yyvideo_set("logHandler", handler);
    }

    public void setConfigs(int[] keys, int[] values) {
        // Pairs keys with values by index and sends each pair as its own "config:<key>" entry,
        // ignoring any extra entries in the longer array, e.g. keys {3, 7} with values {1} sends
        // only "config:3" = 1.
        for (int i = 0; i < keys.length && i < values.length; i++) {
            proxy().yyvideo_set("config:" + keys[i], values[i]);
        }
    }

    /** A role that publishes (on the mic, or broadcasting) makes this side the host of its preview. */
    public void setPlayerRole(PlayerRole role) {
        proxy().yyvideo_set("playerRole", role);
        // Any other role, null included, passes false to setIsHost.
        setIsHost(role == PlayerRole.UserInteractive || role == PlayerRole.Broadcaster
                || role == PlayerRole.BroadcasterInteractive);
    }

    public void setPlayerRoleAndSeatId(PlayerRole role, int seatId) {
        // setPlayerRole runs first, so the host state is already updated when the seat is sent.
        setPlayerRole(role);
        proxy().yyvideo_set("seatId", seatId);
    }

    public void setSessionType(SessionType type) {
        proxy().yyvideo_set("sessionType", type);
    }

    public void setLiveType(int type) {
        proxy().yyvideo_set("liveType", type);
    }

    /**
     * Looks up the device's hardware encoders and decoders and hands their flags and entries to
     * the engine, which opens MediaCodecEncoder2/Decoder2 with them.
     */
    public void initHardwareCodec() {
        // Without SDK support, neither manager is built and the engine is told nothing.
        if (!HardwareCodecManager.isSdkSupported()) {
            return;
        }
        HardwareCodecManager encoders = new HardwareCodecManager(true);
        HardwareCodecManager decoders = new HardwareCodecManager(false);
        // The flags and entries for encoders come from the manager built with true, and those for
        // decoders from the one built with false.
        proxy().initHardwareCodec(encoders.getEncoderFlags(), encoders.encoderEntries, decoders.getDecodeFlags(),
                decoders.decoderEntries);
    }

    public void setHWDocederForceDisable(boolean disable) {
        proxy().yyvideo_set("hwDecoderDisabled", disable);
    }

    public void setHWEncoderForceDisable(boolean disable) {
        proxy().yyvideo_set("hwEncoderDisabled", disable);
    }

    public void setCodeRateRange(int min, int max) {
        // Sent as a two-element array, with min first.
        proxy().yyvideo_set("codeRateRange", new int[]{min, max});
    }

    public void setInitCodeRate(int rate) {
        proxy().yyvideo_set("initCodeRate", rate);
    }

    public void setInitFrameRate(int rate) {
        proxy().yyvideo_set("initFrameRate", rate);
    }

    public void setPeerDecoderCfg(int cfg) {
        proxy().yyvideo_set("peerDecoderCfg", cfg);
    }

    public void enableCongestionControl(boolean enable) {
        proxy().yyvideo_set("congestionControl", enable);
    }

    public void enableModifiedCongestionControl(boolean enable) {
        proxy().yyvideo_set("modifiedCongestionControl", enable);
    }

    public void enableP2pInServer(boolean enable) {
        proxy().yyvideo_set("p2pInServer", enable);
    }

    public void enableFecVideo(boolean enable) {
        proxy().yyvideo_set("fecVideo", enable);
    }

    public void enableVideoP2pModify(boolean enable) {
        proxy().yyvideo_set("videoP2pModify", enable);
    }

    public void enableVideoDataWithAck(boolean enable) {
        proxy().yyvideo_set("videoDataWithAck", enable);
    }

    public void remoteVideoIsClosed(boolean closed) {
        proxy().yyvideo_set("remoteVideoClosed", closed);
    }

    public void enableGroup(boolean enable) {
        proxy().yyvideo_set("group", enable);
    }

    public void setIsCaller(boolean caller) {
        proxy().yyvideo_set("caller", caller);
    }

    public void setCallAccepted(boolean accepted) {
        proxy().yyvideo_set("callAccepted", accepted);
    }

    public void setPeerSupportNewAlgo(boolean support) {
        proxy().yyvideo_set("peerNewAlgo", support);
    }

    public void setPeerSupportLongGop(boolean support) {
        proxy().yyvideo_set("peerLongGop", support);
    }

    public void enableVideoInterleave(boolean enable) {
        proxy().yyvideo_set("videoInterleave", enable);
    }

    public void enableMultiConferenceLivePolicy(boolean enable) {
        proxy().yyvideo_set("multiConferenceLivePolicy", enable);
    }

    public void setCountry(String country) {
        proxy().yyvideo_set("country", country);
    }

    public void setOperator(String operator, int type) {
        proxy().yyvideo_set("operator", operator);
    }

    public void setStatId(int statId) {
        proxy().yyvideo_set("statId", statId);
    }

    public void setVideoInfoList2(int[] frameRates, int[] frameRateInternals, int[] stateCount, int[] codeRates,
                                  int[] widths, int[] heights, int[] levels) {
        // The seven arrays travel as one int[][], and only their position in it tells them apart,
        // so this order must stay fixed.
        proxy().yyvideo_set("videoInfoList", new int[][]{frameRates, frameRateInternals, stateCount, codeRates,
                widths, heights, levels});
    }

    // ---- statistics ----

    public byte[] getVideoStatsEventsData(int type, Long uid) {
        // A null uid is sent as 0.
        return proxy().yyvideo_getVideoStatsEventsData(type, uid == null ? 0 : uid);
    }

    public int getPlayFrameRate(long uid) {
        // The uid is part of the key, so each user's rate is its own stat, e.g.
        // "playFrameRate:42".
        return proxy().yyvideo_stat("playFrameRate:" + uid);
    }

    public int getSocketType() {
        return proxy().yyvideo_stat("socketType");
    }

    public int getDeccodeType() {
        return proxy().yyvideo_stat("decodeType");
    }

    public int getCodecType() {
        return proxy().yyvideo_stat("codecType");
    }

    public int getEncodeCount() {
        return proxy().yyvideo_stat("encodeCount");
    }

    public int getCameraCapCount() {
        return proxy().yyvideo_stat("cameraCapCount");
    }

    public int getCodeRate() {
        return proxy().yyvideo_stat("codeRate");
    }

    public int getFrameRate() {
        return proxy().yyvideo_stat("frameRate");
    }

    public int getReadCodeRate() {
        return proxy().yyvideo_stat("readCodeRate");
    }

    public int getWriteCodeRate() {
        return proxy().yyvideo_stat("writeCodeRate");
    }

    public int getRtt() {
        return proxy().yyvideo_stat("rtt");
    }

    public int getLossPackageCount() {
        return proxy().yyvideo_stat("lossPackageCount");
    }

    public int getLossRate() {
        return proxy().yyvideo_stat("lossRate");
    }

    public int getBandwidth() {
        return proxy().yyvideo_stat("bandwidth");
    }

    public long getBytesSend() {
        return proxy().yyvideo_stat("bytesSend");
    }

    public long getBytesRecv() {
        return proxy().yyvideo_stat("bytesRecv");
    }

    // ---- implemented by YYVideo ----

    public abstract void muteLocalVideoStream(boolean muted);

    public abstract void muteRemoteVideoStream(long uid, boolean muted);

    public abstract void muteAllRemoteVideoStreams(boolean muted);

    public abstract void setDefaultMuteAllRemoteVideoStreams(boolean muted);

    public abstract void enableMic(long sid, boolean enable, int micNum, String msgVerify, boolean isClient, int uri);

    public abstract void setEncodeResolution(int width, int height);

    public abstract int getRemoteWidth();

    public abstract int getRemoteHeight();

    public abstract int getCameraOpenWidth();

    public abstract int getCameraOpenHeight();

    public abstract int getEncodeWidth();

    public abstract int getEncodeHeight();

    public abstract int getKeyTcpAVSwitch();

    public abstract int getKeyLoginPackageLengthRandom();

    public abstract void setShowView(GLSurfaceView showView);

    public abstract void pauseCapture();

    public abstract void resumeCapture();

    public abstract boolean switchCamera(int timeout);

    public abstract int getVideoDuration();

    public abstract void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener);

    public abstract boolean getVideoPlaySmoothStatus();

    /**
     * Called by setPlayerRole with true for the roles that publish and false for all others.
     */
    public abstract void setIsHost(boolean isHost);
}
