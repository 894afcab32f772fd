package com.ralbevan.mobile.videosdk;

/**
 * Stand-in for the native video SDK's cross-platform interface (room, seat and statistics
 * events). It keeps what it is handed; with no native SDK no event comes back.
 */
public class VideoCrossPlatformApi {
    private static final VideoCrossPlatformApi INSTANCE = new VideoCrossPlatformApi();

    public long pkChannelTs;
    public VideoChannelInfo joinChannelInfo;
    public OnVsMicSeatChangeListener micSeatChangeListener;
    public OnLocalVideoStatsListener localVideoStatsListener;
    public OnVideoRoomStatsListener videoRoomStatsListener;

    public static VideoCrossPlatformApi instance() {
        return INSTANCE;
    }

    public void setPKChannelTs(long ts) {
        pkChannelTs = ts;
    }

    public void preSetJoinChannelInfo(VideoChannelInfo info) {
        joinChannelInfo = info;
    }

    public void setMicSeatChangeListener(OnVsMicSeatChangeListener listener) {
        micSeatChangeListener = listener;
    }

    public void setLocalVideoStatsListener(OnLocalVideoStatsListener listener) {
        localVideoStatsListener = listener;
    }

    public void setVideoRoomStatsListener(OnVideoRoomStatsListener listener) {
        videoRoomStatsListener = listener;
    }

    /** Whether the native engine has joined a channel; without it, never. */
    public boolean inChannel() {
        return false;
    }
}
