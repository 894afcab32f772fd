package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated callback. */
public abstract class OnAudioStatsListener {
    public abstract void onAudioRoomStats(AudioStats stats);
}
