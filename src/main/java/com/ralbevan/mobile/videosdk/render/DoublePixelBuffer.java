/*
 * Reads rendered frames back to the CPU through two GL ES 3.0 pixel-pack buffers. For each frame
 * the caller calls bind, which queues a glReadPixels into the current buffer, then unbind and
 * swap. readPixels then maps the buffer that is now current, which holds the frame read one cycle
 * earlier.
 */
package com.ralbevan.mobile.videosdk.render;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Two GL pixel-pack buffers used in turn: a frame's pixels are read into one while the previous
 * frame's are taken from the other, so the read does not stall the GL pipeline.
 */
public class DoublePixelBuffer {
    private final int[] mBuffers = {0, 0};
    private int mIndex;
    private int mWidth;
    private int mHeight;
    private boolean mInitialized;

    public void init(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Four bytes per RGBA pixel: 1280x720 gives 3,686,400 bytes per buffer.
        int size = width * height * 4;
        GLES30.glGenBuffers(2, mBuffers, 0);
        for (int id : mBuffers) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, id);
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_STREAM_READ);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        // Both ids must be non-zero; release deletes the buffers only when this is true.
        mInitialized = mBuffers[0] != 0 && mBuffers[1] != 0;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /** Starts the read of the bound framebuffer into the current buffer. */
    public void bind() {
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mBuffers[mIndex]);
        // With a pack buffer bound, the last argument is a byte offset into it, so the copy is
        // queued on the GPU instead of filling client memory.
        GLES30.glReadPixels(0, 0, mWidth, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
    }

    public void unbind() {
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public void swap() {
        mIndex = 1 - mIndex;
    }

    /** Copies the current buffer's pixels into {@code out}; false if it can't be mapped or held. */
    public boolean readPixels(byte[] out) {
        int size = mWidth * mHeight * 4;
        if (out == null || out.length < size) {
            return false;
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mBuffers[mIndex]);
        // Mapping waits until any read queued into this buffer has finished.
        Buffer mapped = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT);
        // Anything but a ByteBuffer, including null when mapping fails, is reported as false
        // without unmapping.
        boolean ok = mapped instanceof ByteBuffer;
        if (ok) {
            ((ByteBuffer) mapped).get(out, 0, size);
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        return ok;
    }

    public void release() {
        if (mInitialized) {
            GLES30.glDeleteBuffers(2, mBuffers, 0);
        }
        mBuffers[0] = 0;
        mBuffers[1] = 0;
        mInitialized = false;
    }
}
