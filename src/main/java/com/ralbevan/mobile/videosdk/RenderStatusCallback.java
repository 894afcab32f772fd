package com.ralbevan.mobile.videosdk;

/** Reports from an off-screen render thread. */
public interface RenderStatusCallback {
    /** The GL environment could not be created; nothing will be rendered. */
    void envInitFailed();

    /** Frames rendered in the last second. */
    void informRenderFps(int fps);
}
