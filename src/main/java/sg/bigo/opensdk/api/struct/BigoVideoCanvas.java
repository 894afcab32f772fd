/*
 * The three-argument constructor passes isMultiView as false. VideoManager's setupLocalView and
 * setupRemoteView hand only view, uid and renderMode to the video service and do not read
 * isMultiView.
 */
package sg.bigo.opensdk.api.struct;

import android.opengl.GLSurfaceView;

/**
 * A whole view for one user's video (setupLocalView / setupRemoteView); isMultiView says the view
 * shows several users.
 */
@DataClass
public class BigoVideoCanvas {
    public GLSurfaceView view;
    public int renderMode;
    public long uid;
    public boolean isMultiView;

    public BigoVideoCanvas(GLSurfaceView view, int renderMode, long uid) {
        this(view, renderMode, uid, false);
    }

    public BigoVideoCanvas(GLSurfaceView view, int renderMode, long uid, boolean isMultiView) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
        this.isMultiView = isMultiView;
    }
}
