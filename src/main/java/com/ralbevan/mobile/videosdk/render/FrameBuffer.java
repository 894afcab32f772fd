/*
 * Wraps an offscreen render target. init creates an RGBA texture of the given size and attaches it
 * to a new framebuffer, and bind directs drawing into it with a matching viewport. Its texture can
 * then be read back to bytes or drawn onto another target. Every call needs the GL context that
 * created these objects to be current.
 */
package com.ralbevan.mobile.videosdk.render;

import android.opengl.GLES20;

import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;

import java.nio.ByteBuffer;

/** A GL framebuffer object with an RGBA texture attached. */
public class FrameBuffer {
    private final int[] mFbo = {0};
    private final int[] mTexture = {0};
    private int mWidth;
    private int mHeight;
    private boolean mInitialized;
    /**
     * Direct buffer reused across readPixels calls and replaced only when a larger frame needs
     * more room.
     */
    private ByteBuffer mReadBuffer;
    private RgbaRenderFilter mDrawFilter;

    public void init(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glGenTextures(1, mTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
        // Null data allocates storage without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, mFbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                mTexture[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // An incomplete framebuffer is torn down at once, so a failed init leaves both ids at
        // zero.
        mInitialized = status == GLES20.GL_FRAMEBUFFER_COMPLETE;
        if (!mInitialized) {
            release();
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFboId() {
        return mFbo[0];
    }

    public int getFboTexture() {
        return mTexture[0];
    }

    /** Reads the bound framebuffer's RGBA pixels into {@code out}; false if it can't hold them. */
    public boolean readPixels(byte[] out) {
        // Example: 1280x720 needs at least 3,686,400 bytes in out.
        int size = mWidth * mHeight * 4;
        if (out == null || out.length < size) {
            return false;
        }
        if (mReadBuffer == null || mReadBuffer.capacity() < size) {
            mReadBuffer = ByteBuffer.allocateDirect(size);
        }
        mReadBuffer.clear();
        // Reads from whatever framebuffer is bound at the call, so bind must come first to get
        // this object's pixels.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mReadBuffer);
        mReadBuffer.get(out, 0, size);
        return true;
    }

    /** Draws this framebuffer's texture into the currently bound target. */
    public void drawWithTexture(boolean clear) {
        // The draw filter is built lazily on the first call, so that call compiles shaders in the
        // current context.
        if (mDrawFilter == null) {
            mDrawFilter = new RgbaRenderFilter(false);
            mDrawFilter.init();
        }
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // The viewport is not set here; the caller's current viewport decides where the texture
        // lands.
        mDrawFilter.useProgram();
        mDrawFilter.draw(new int[]{mTexture[0]}, null, null, 0);
        mDrawFilter.unUseProgram();
    }

    public void release() {
        if (mDrawFilter != null) {
            mDrawFilter.destroy();
            mDrawFilter = null;
        }
        // Zeroed ids skip their deletes, so release can follow a failed init or run more than
        // once.
        if (mFbo[0] != 0) {
            GLES20.glDeleteFramebuffers(1, mFbo, 0);
            mFbo[0] = 0;
        }
        if (mTexture[0] != 0) {
            GLES20.glDeleteTextures(1, mTexture, 0);
            mTexture[0] = 0;
        }
        mInitialized = false;
    }
}
