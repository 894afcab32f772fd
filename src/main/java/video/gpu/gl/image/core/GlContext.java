/*
 * Sets up EGL on the default display in the constructor and keeps the display, config and context
 * for later surfaces. If any setup step fails, config stays null and context stays EGL_NO_CONTEXT;
 * createOffscreenSurface and release both test for these values. Callers make surfaces with
 * createOffscreenSurface, drop each with releaseSurface, and finish with release, which tears down
 * only the context and the display.
 */
package video.gpu.gl.image.core;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/** An EGL display and GLES 2 context that off-screen surfaces are made for. */
public class GlContext {
    public EGLDisplay display;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLConfig config;

    public GlContext() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        int[] version = new int[2];
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one RGBA 8888 config that can render GLES 2 into pbuffers; count[0] > 0
        // confirms that a match was found.
        if (display != null && EGL14.eglInitialize(display, version, 0, version, 1)
                && EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0)
                && count[0] > 0) {
            config = configs[0];
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        }
    }

    /** A pbuffer surface of the given size, made current; EGL_NO_SURFACE if that fails. */
    public EGLSurface createOffscreenSurface(int width, int height) {
        if (config == null) {
            return EGL14.EGL_NO_SURFACE;
        }
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // Binds the new surface and the context to the calling thread, so later GL calls on that
        // thread draw into this surface.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        return surface;
    }

    public void releaseSurface(EGLSurface surface) {
        if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
            // Unbinds the thread first, so the surface is no longer current when it is destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
        }
    }

    public void release() {
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        if (display != null) {
            EGL14.eglTerminate(display);
        }
    }
}
