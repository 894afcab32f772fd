package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated record: room audio statistics of one period. */
public final class AudioStats {
    final int rttMs;
    final int missingRate;
    final int bytesReadPerSecond;
    final int bytesWritePerSecond;

    public AudioStats(int rttMs, int missingRate, int bytesReadPerSecond, int bytesWritePerSecond) {
        this.rttMs = rttMs;
        this.missingRate = missingRate;
        this.bytesReadPerSecond = bytesReadPerSecond;
        this.bytesWritePerSecond = bytesWritePerSecond;
    }

    public int getRttMs() { return rttMs; }
    public int getMissingRate() { return missingRate; }
    public int getBytesReadPerSecond() { return bytesReadPerSecond; }
    public int getBytesWritePerSecond() { return bytesWritePerSecond; }

    @Override
    public String toString() {
        return "AudioStats{rttMs=" + rttMs + ",missingRate=" + missingRate + ",bytesReadPerSecond="
                + bytesReadPerSecond + ",bytesWritePerSecond=" + bytesWritePerSecond + "}";
    }
}
