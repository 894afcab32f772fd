/*
 * The constants run in 90-degree steps, so ordinal times 90 is the angle.
 */
package com.ralbevan.mobile.video.proc;

/** Clockwise rotation applied to a texture when it is drawn. */
public enum GlRotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
