/*
 * Pairs a GlContext with one surface made through it and records the size that was asked for.
 */
package video.gpu.gl.image.core;

import android.opengl.EGLSurface;

/** A surface drawn into with a GlContext. */
public class GlSurface {
    public final GlContext glContext;
    public EGLSurface eglSurface;
    public int surfaceWidth = -1;
    public int surfaceHeight = -1;

    public GlSurface(GlContext glContext) {
        this.glContext = glContext;
    }

    public void createOffscreenSurface(int width, int height) {
        eglSurface = glContext.createOffscreenSurface(width, height);
        // The size is stored even when the context returned EGL_NO_SURFACE, so check eglSurface
        // rather than the size; -1 means no surface was ever created.
        surfaceWidth = width;
        surfaceHeight = height;
    }
}
