package com.ralbevan.mobile.videosdk;

/** Stand-in for the native video engine's generated record: room video statistics of one period. */
public final class VideoStats {
    final int rttMs;
    final int lossRate;
    final int bytesReadPerSecond;
    final int bytesWritePerSecond;

    public VideoStats(int rttMs, int lossRate, int bytesReadPerSecond, int bytesWritePerSecond) {
        this.rttMs = rttMs;
        this.lossRate = lossRate;
        this.bytesReadPerSecond = bytesReadPerSecond;
        this.bytesWritePerSecond = bytesWritePerSecond;
    }

    public int getRttMs() {
        return rttMs;
    }

    public int getLossRate() {
        return lossRate;
    }

    public int getBytesReadPerSecond() {
        return bytesReadPerSecond;
    }

    public int getBytesWritePerSecond() {
        return bytesWritePerSecond;
    }

    @Override
    public String toString() {
        return "VideoStats{" + "rttMs=" + rttMs + "," + "lossRate=" + lossRate + "," + "bytesReadPerSecond=" + bytesReadPerSecond + "," + "bytesWritePerSecond=" + bytesWritePerSecond + "}";
    }
}
