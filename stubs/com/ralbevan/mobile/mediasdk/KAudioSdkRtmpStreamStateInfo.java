package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated record: the state of one RTMP push. */
public final class KAudioSdkRtmpStreamStateInfo {
    final String rtmpUrl;
    final KMediaRtmpStreamState state;
    final KMediaRtmpStreamErrCode errCode;

    public KAudioSdkRtmpStreamStateInfo(String rtmpUrl, KMediaRtmpStreamState state, KMediaRtmpStreamErrCode errCode) {
        this.rtmpUrl = rtmpUrl;
        this.state = state;
        this.errCode = errCode;
    }

    public String getRtmpUrl() { return rtmpUrl; }
    public KMediaRtmpStreamState getState() { return state; }
    public KMediaRtmpStreamErrCode getErrCode() { return errCode; }
}
