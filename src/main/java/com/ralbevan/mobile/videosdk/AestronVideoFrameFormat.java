package com.ralbevan.mobile.videosdk;

/**
 * Pixel layout of a raw video frame.
 */
public enum AestronVideoFrameFormat {
    /**
     * Planar YUV 4:2:0: a full-size Y (luma) plane followed by
     * two chroma planes, each a quarter of the Y plane's size.
     */
    I420,

    /**
     * The image is stored as RGBA32. Each pixel occupies 4 bytes.
     */
    RGBA32
}
