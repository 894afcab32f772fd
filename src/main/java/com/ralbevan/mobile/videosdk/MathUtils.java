/*
 * Bounds a value to a range, once for ints and once for floats.
 */
package com.ralbevan.mobile.videosdk;

/** Clamping helpers. */
public final class MathUtils {
    private MathUtils() {
    }

    public static int clamp(int value, int min, int max) {
        // The min test runs first, so when max is below min, any value that is not below min gives
        // max.
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
