package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;

/** Stand-in for the native engine's generated callback: configs pushed by the media server. */
public abstract class OnMediaConfigsCallback {
    public abstract void onMediaConfigsUpdate(HashMap<Integer, Integer> mediaConfigs);
}
