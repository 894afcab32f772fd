/*
 * Keeps one process-wide handle to a separate native service and forwards each lifecycle call with
 * that handle. initialize stores the handle that create returns. close and destroy both pass the
 * handle to native close and reset it to 0, so initialized is false afterwards. Calls made before
 * initialize or after close pass a handle of 0.
 */
package com.lorlator.mobile.venus;

import androidx.annotation.Keep;

@Keep
public class VenusGeneralService {
    private long mNativeHandle = 0;
    private static VenusGeneralService sInstance = null;

    static {
        // Loaded when the class is first used; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("VenusGeneralService");
    }

    public static VenusGeneralService getInstance() {
        if (sInstance == null) {
            synchronized (VenusGeneralService.class) {
                if (sInstance == null) {
                    sInstance = new VenusGeneralService();
                }
            }
        }
        return sInstance;
    }

    public static native void config(String config, String resource);

    private VenusGeneralService() {
    }

    private native long create();

    private native void close(long handle);

    private native void enterGLThread(long handle);

    private native void exitGLThread(long handle);

    private native void resize(long handle, int x, int y);

    private native void render(long handle);

    private native void onPause(long handle);

    private native void onResume(long handle);

    public void close() {
        close(mNativeHandle);
        mNativeHandle = 0;
    }

    public boolean initialized() {
        return mNativeHandle != 0;
    }

    /**
     * A 0 from create means failure, and initialized then stays false.
     */
    public boolean initialize() {
        long handle = create();
        mNativeHandle = handle;
        return handle != 0;
    }

    public void destroy() {
        close(mNativeHandle);
        mNativeHandle = 0;
    }

    public void enterGLThread() {
        enterGLThread(mNativeHandle);
    }

    public void exitGLThread() {
        exitGLThread(mNativeHandle);
    }

    public void resize(int x, int y) {
        resize(mNativeHandle, x, y);
    }

    public void render() {
        render(mNativeHandle);
    }

    public void onPause() {
        onPause(mNativeHandle);
    }

    public void onResume() {
        onResume(mNativeHandle);
    }
}
