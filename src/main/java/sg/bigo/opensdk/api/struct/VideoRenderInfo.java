/*
 * Built by VideoManager.updateRenderInfos with clipBounds in the renderer view's coordinates and
 * orientation 0. The seat number is the map key, not a field here.
 */
package sg.bigo.opensdk.api.struct;

import android.graphics.Rect;

/**
 * The part of the renderer view one user's video is drawn into.
 */
public class VideoRenderInfo {
    public long uid;
    public Rect clipBounds;
    public int renderMode;
    public int orientation;

    public VideoRenderInfo(long uid, Rect clipBounds, int renderMode, int orientation) {
        this.uid = uid;
        this.clipBounds = clipBounds;
        this.renderMode = renderMode;
        this.orientation = orientation;
    }
}
