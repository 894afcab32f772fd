package com.ralbevan.mobile.videosdk;

/** Stand-in for the native video engine's generated record: local capture and encode statistics of one period. */
public final class LocalVideoStats {
    final int sentBytesPerSecond;
    final int sentFrameRate;
    final int encodedWidth;
    final int encodedHeight;

    public LocalVideoStats(int sentBytesPerSecond, int sentFrameRate, int encodedWidth, int encodedHeight) {
        this.sentBytesPerSecond = sentBytesPerSecond;
        this.sentFrameRate = sentFrameRate;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
    }

    public int getSentBytesPerSecond() {
        return sentBytesPerSecond;
    }

    public int getSentFrameRate() {
        return sentFrameRate;
    }

    public int getEncodedWidth() {
        return encodedWidth;
    }

    public int getEncodedHeight() {
        return encodedHeight;
    }

    @Override
    public String toString() {
        return "LocalVideoStats{" + "sentBytesPerSecond=" + sentBytesPerSecond + "," + "sentFrameRate=" + sentFrameRate + "," + "encodedWidth=" + encodedWidth + "," + "encodedHeight=" + encodedHeight + "}";
    }
}
