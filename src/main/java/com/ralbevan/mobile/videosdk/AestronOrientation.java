package com.ralbevan.mobile.videosdk;

/**
 * Rotation of a frame in 90-degree steps.
 */
public enum AestronOrientation {
    /**
     * Not rotated
     */
    ORIENTATION_0,

    /**
     * Rotated 90 degrees
     */
    ORIENTATION_90,

    /**
     * Rotated 180 degrees
     */
    ORIENTATION_180,

    /**
     * Rotated 270 degrees
     */
    ORIENTATION_270
}
