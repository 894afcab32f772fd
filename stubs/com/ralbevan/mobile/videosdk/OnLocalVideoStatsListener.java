package com.ralbevan.mobile.videosdk;

/** Stand-in for the native video engine's generated callback: local video statistics. */
public interface OnLocalVideoStatsListener {
    void onLocalVideoStats(LocalVideoStats stats);
}
