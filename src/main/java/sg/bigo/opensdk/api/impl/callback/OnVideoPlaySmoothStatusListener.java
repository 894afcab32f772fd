/*
 * Receives each smoothness flag that VideoManager relays from the video service through its
 * adapter.
 */
package sg.bigo.opensdk.api.impl.callback;

public interface OnVideoPlaySmoothStatusListener {

    void onVideoPlaySmoothStatusUpdate(boolean smooth);
}
