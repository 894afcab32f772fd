package com.ralbevan.mobile.videosdk;

/** Stand-in for the native video engine's generated record: the channel about to be joined. */
public final class VideoChannelInfo {
    final long uid;

    public VideoChannelInfo(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "VideoChannelInfo{" + "uid=" + uid + "}";
    }
}
