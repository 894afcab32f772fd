package com.ralbevan.mobile.videosdk;

/**
 * Stand-in for the native video SDK's cross-platform interface (room, seat and statistics
 * events). It keeps what it is handed; with no native SDK no event comes back.
 */
public class VideoCrossPlatformApi {
    private static final VideoCrossPlatformApi INSTANCE = new VideoCrossPlatformApi();

    public long pkChannelTs;

    public static VideoCrossPlatformApi instance() {
        return INSTANCE;
    }

    public void setPKChannelTs(long ts) {
        pkChannelTs = ts;
    }
}
