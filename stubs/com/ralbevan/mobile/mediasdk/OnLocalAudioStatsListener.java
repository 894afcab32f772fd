package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated callback. */
public abstract class OnLocalAudioStatsListener {
    public abstract void onLocalAudioStats(LocalAudioStats stats);
}
