package com.ralbevan.mobile.videosdk.effect;

import android.content.Context;

import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusInitCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusLoadCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusUnloadCallback;

/**
 * Stand-in for the maker's face-effect engine (stickers, face lift, face count), which is native
 * and can't be had. It keeps what it is handed and answers that the engine did not start: the
 * callbacks report failure, textures pass through unchanged and no face is found.
 */
public class EffectHelloSpi {
    public final Context context;
    public String materialDir;
    public int faceliftLevel;
    public int faceliftAlpha;

    public EffectHelloSpi(Context context) {
        this.context = context;
    }

    public void initVenusEngine(IVenusInitCallback callback, Context context, String modelPath, String url0,
                                String url1) {
        if (callback != null) {
            callback.onInitDone(false, false);
        }
    }

    public void loadMaterial(String dir, IVenusLoadCallback callback) {
        materialDir = dir;
        if (callback != null) {
            callback.onLoadDone(false, 0);
        }
    }

    public void unloadMaterial(IVenusUnloadCallback callback) {
        materialDir = null;
        if (callback != null) {
            callback.onUnloadDone(true);
        }
    }

    public void setFaceliftLevel(int level, int alpha) {
        faceliftLevel = level;
        faceliftAlpha = alpha;
    }

    public boolean isWorking() {
        return false;
    }

    public int processWithTexture(byte[] data, int texture, int width, int height, boolean mirrored) {
        return texture;
    }

    public int getFaceNumBasis(int width, int height, int orientation, byte[] data) {
        return 0;
    }

    public int getFaceNumAdvanced() {
        return 0;
    }

    public void releaseRenderResource() {
    }
}
