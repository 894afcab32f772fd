/*
 * Adds four engine-internal events to IAVEngineCallback, each with an empty body, so a subclass
 * overrides only the ones it needs.
 */
package sg.bigo.opensdk.api;

/**
 * The engine callback with the events only the engine's own modules receive.
 */
public abstract class IAVEngineCallbackEx extends IAVEngineCallback {

    public void onFirstLocalAudioFrame(int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onVideoSizeChanged(long uid, int width, int height, int rotation) {
    }

    public void onNetworkQuality(long uid, int txQuality, int rxQuality) {
    }
}
