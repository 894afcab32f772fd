package com.lorlator.mobile.sharedcontext;

/**
 * Stand-in for the maker's shared-GL-context library (native). No context is shared here: a
 * created context is only a handle to keep, making it current always fails, and GLES 3.0 is
 * reported off.
 */
public final class ContextManager {
    private static long sNextHandle = 1;
    private static long sCurrent;

    private ContextManager() {
    }

    /** A handle for a pbuffer context of the given size (never 0). */
    public static synchronized long createSharedPbufferContext(int width, int height) {
        return sNextHandle++;
    }

    /** EGL_SUCCESS (0x3000) when made current; here always EGL_BAD_CONTEXT (0x3006). */
    public static synchronized int makeCurrent(long handle) {
        sCurrent = 0;
        return 0x3006;
    }

    public static synchronized void releaseSharedContext(long handle) {
        if (sCurrent == handle) {
            sCurrent = 0;
        }
    }

    public static boolean isGLES30Enabled() {
        return false;
    }

    public static synchronized boolean isShared() {
        return sCurrent != 0;
    }
}
