/*
 * Serialises GL work onto one thread, where the optional EGL context is current. Other threads
 * queue Runnables or request renders, and the loop runs them in turn. Events always go before
 * pending renders, each render request produces exactly one onRenderFrame, and onInit and
 * onRelease bracket the loop. A per-second frame count is reported through the status callback.
 */
package com.ralbevan.mobile.videosdk.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.ralbevan.mobile.videosdk.RenderStatusCallback;

import java.util.ArrayDeque;

import app.log.Logger;

/**
 * A thread with its own EGL context on a 1x1 pbuffer. Queued events run on it in order; each
 * {@link #requestRender()} makes it call {@link onFrameRenderInterface#onRenderFrame()} once.
 */
public class OffScreenRenderThread extends Thread {
    private static final String TAG = "OffScreenRenderThread";

    public interface onFrameRenderInterface {
        void onInit(boolean gles30Enable);

        void onRelease();

        void onRenderFrame();
    }

    private final onFrameRenderInterface mRender;
    private final boolean mCreateContext;
    private final boolean mGles30;
    /**
     * Guarded by its own monitor, which also guards mPendingRenders and is the lock the loop waits
     * on.
     */
    private final ArrayDeque<Runnable> mEvents = new ArrayDeque<>();
    private RenderStatusCallback mStatusCallback;
    private volatile boolean mRunning;
    private volatile boolean mWorking;
    /**
     * Renders asked for but not yet run. Requests are counted, not merged, so three calls give
     * three frames.
     */
    private int mPendingRenders;
    private int mFramesThisSecond;
    private long mSecondStart;

    public OffScreenRenderThread(onFrameRenderInterface render, boolean createContext, boolean gles30) {
        super("OffScreenRenderThread");
        mRender = render;
        mCreateContext = createContext;
        mGles30 = gles30;
    }

    public void setRenderStatusCallback(RenderStatusCallback callback) {
        mStatusCallback = callback;
    }

    /**
     * mRunning is set before start so the loop does not see false and exit at once.
     */
    public void launch() {
        mRunning = true;
        start();
    }

    /**
     * The loop leaves at its next wake-up even when events or renders are still queued; those are
     * dropped. onRelease then runs and the EGL objects are destroyed.
     */
    public void stopRunning() {
        synchronized (mEvents) {
            mRunning = false;
            mEvents.notifyAll();
        }
    }

    public boolean isWorking() {
        return mWorking;
    }

    public void queueEvent(Runnable event) {
        synchronized (mEvents) {
            mEvents.add(event);
            mEvents.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (mEvents) {
            mPendingRenders++;
            mEvents.notifyAll();
        }
    }

    @Override
    public void run() {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        if (mCreateContext) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for an RGBA8888 config usable with ES 2; the context below requests version 3
            // or 2 depending on mGles30.
            boolean ok = display != null && EGL14.eglInitialize(display, version, 0, version, 1)
                    && EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0) && count[0] > 0;
            if (ok) {
                context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, mGles30 ? 3 : 2, EGL14.EGL_NONE}, 0);
                // A 1x1 pbuffer, only so the context can be made current without a window.
                surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                ok = context != null && surface != null && EGL14.eglMakeCurrent(display, surface, surface, context);
            }
            if (!ok) {
                Logger.e(TAG, "EGL environment could not be set up");
                // The callback is read on this thread, so it must be set before launch to hear
                // about this failure. After it, onInit and onRelease are never called and
                // isWorking stays false.
                if (mStatusCallback != null) {
                    mStatusCallback.envInitFailed();
                }
                return;
            }
        }
        mRender.onInit(mGles30);
        mWorking = true;
        mSecondStart = System.currentTimeMillis();
        while (true) {
            Runnable event = null;
            boolean render = false;
            synchronized (mEvents) {
                while (mRunning && mEvents.isEmpty() && mPendingRenders == 0) {
                    try {
                        mEvents.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the loop the same way stopRunning does.
                        mRunning = false;
                    }
                }
                if (!mRunning) {
                    break;
                }
                // Events are taken first, so queued setup work runs before any pending render.
                if (!mEvents.isEmpty()) {
                    event = mEvents.poll();
                } else {
                    mPendingRenders--;
                    render = true;
                }
            }
            // Both run outside the lock so other threads can keep queueing while a frame renders.
            if (event != null) {
                event.run();
            } else if (render) {
                mRender.onRenderFrame();
                countFrame();
            }
        }
        mWorking = false;
        mRender.onRelease();
        if (mCreateContext && display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }

    private void countFrame() {
        mFramesThisSecond++;
        long now = System.currentTimeMillis();
        // Example: 30 renders within a window that reaches 1000 ms report 30, then the count and
        // the window restart.
        if (now - mSecondStart >= 1000) {
            if (mStatusCallback != null) {
                mStatusCallback.informRenderFps(mFramesThisSecond);
            }
            mFramesThisSecond = 0;
            mSecondStart = now;
        }
    }
}
