package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated callback: CDN push state. */
public abstract class LiveTranscodingCallback {
    public abstract void onLiveTranscodingStateChanged(KAudioSdkRtmpStreamStateInfo info);

    public abstract void onLiveTranscodingInfoUpdated();
}
