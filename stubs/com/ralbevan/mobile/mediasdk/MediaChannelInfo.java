package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated record: the channel about to be joined. */
public final class MediaChannelInfo {
    final String channelName;

    public MediaChannelInfo(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    @Override
    public String toString() {
        return "MediaChannelInfo{channelName=" + channelName + "}";
    }
}
