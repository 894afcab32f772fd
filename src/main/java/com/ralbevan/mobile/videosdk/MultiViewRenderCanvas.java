/*
 * Pairs a GL surface with the render mode that fits a user's video into it; both fields are public
 * and can be changed.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;

/** A remote user's view and how their video is fitted into it. */
public class MultiViewRenderCanvas {
    public GLSurfaceView mGLSurfaceView;
    public YYVideo.RenderMode mRenderMode;

    public MultiViewRenderCanvas(GLSurfaceView view, YYVideo.RenderMode renderMode) {
        mGLSurfaceView = view;
        mRenderMode = renderMode;
    }
}
