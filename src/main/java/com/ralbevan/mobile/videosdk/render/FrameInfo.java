/*
 * Mutable holder for one I420 frame and its per-frame flags, meant for reuse. clear resets every
 * scalar field, while data keeps its array.
 */
package com.ralbevan.mobile.videosdk.render;

/** One captured frame (I420 bytes) on its way from the camera to the encoder and the preview. */
public class FrameInfo {
    public byte[] data;
    public int width;
    public int height;
    public boolean isNew;
    public boolean endSignal;
    public long timestampPass2Encoder;
    public int frameCounter;
    public int encWidthForShow;
    public int encHeightForShow;
    public boolean needMirror;
    public boolean needSmoothTouched;
    public boolean changeRenderAndCpu;

    /** Forgets the frame's flags and sizes; the buffer is kept for reuse. */
    public void clear() {
        width = 0;
        height = 0;
        isNew = false;
        endSignal = false;
        timestampPass2Encoder = 0;
        frameCounter = 0;
        encWidthForShow = 0;
        encHeightForShow = 0;
        needMirror = false;
        needSmoothTouched = false;
        changeRenderAndCpu = false;
    }
}
