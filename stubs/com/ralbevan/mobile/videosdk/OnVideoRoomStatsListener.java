package com.ralbevan.mobile.videosdk;

/** Stand-in for the native video engine's generated callback: room video statistics. */
public interface OnVideoRoomStatsListener {
    void onVideoRoomStats(VideoStats stats);
}
