package sg.bigo.opensdk.api.callback;

/**
 * Marker for the app's beautify draw-frame hook (set through setDrawFrameCallback).
 */
public interface BigoBeautifyDrawFrameCallback {
}
