package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated record: local capture statistics of one period. */
public final class LocalAudioStats {
    final int sentBytesPerSecond;
    final int micVolume;

    public LocalAudioStats(int sentBytesPerSecond, int micVolume) {
        this.sentBytesPerSecond = sentBytesPerSecond;
        this.micVolume = micVolume;
    }

    public int getSentBytesPerSecond() { return sentBytesPerSecond; }
    public int getMicVolume() { return micVolume; }

    @Override
    public String toString() {
        return "LocalAudioStats{sentBytesPerSecond=" + sentBytesPerSecond + ",micVolume=" + micVolume + "}";
    }
}
