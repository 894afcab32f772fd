package com.ralbevan.mobile.videosdk;

import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's native image helpers. The plain conversions are done in Java (RGBA to
 * I420, I420 rotation, the black-frame test); skin smoothing is the maker's and leaves the picture
 * as it is.
 */
public final class AutoToucherWrapper {
    private AutoToucherWrapper() {
    }

    /** RGBA (row stride in pixels) to I420 with BT.601 ({@code std} 601) or BT.709 video-range weights. */
    public static void bigo_rgbaToYuv420(byte[] dst, ByteBuffer rgba, int width, int height, int stride, int std) {
        boolean bt709 = std == 709;
        int ySize = width * height;
        int uPos = ySize;
        int vPos = ySize + ySize / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = (row * stride + col) * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                int y = bt709 ? (47 * r + 157 * g + 16 * b) / 256 + 16 : (66 * r + 129 * g + 25 * b + 128) / 256 + 16;
                dst[row * width + col] = (byte) Math.min(255, y);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int u = bt709 ? (-26 * r - 87 * g + 112 * b) / 256 + 128 : (-38 * r - 74 * g + 112 * b + 128) / 256 + 128;
                    int v = bt709 ? (112 * r - 102 * g - 10 * b) / 256 + 128 : (112 * r - 94 * g - 18 * b + 128) / 256 + 128;
                    dst[uPos++] = (byte) Math.max(0, Math.min(255, u));
                    dst[vPos++] = (byte) Math.max(0, Math.min(255, v));
                }
            }
        }
    }

    /** Rotates an I420 picture of width x height by 90 degrees clockwise into {@code dst}. */
    public static void bigo_rotate90(byte[] dst, byte[] src, int width, int height) {
        rotate(dst, src, width, height, true);
    }

    /** Rotates an I420 picture of width x height by 270 degrees clockwise into {@code dst}. */
    public static void bigo_rotate270(byte[] dst, byte[] src, int width, int height) {
        rotate(dst, src, width, height, false);
    }

    private static void rotate(byte[] dst, byte[] src, int width, int height, boolean clockwise) {
        rotatePlane(dst, 0, src, 0, width, height, clockwise);
        int ySize = width * height;
        int cw = width / 2, ch = height / 2;
        rotatePlane(dst, ySize, src, ySize, cw, ch, clockwise);
        rotatePlane(dst, ySize + cw * ch, src, ySize + cw * ch, cw, ch, clockwise);
    }

    private static void rotatePlane(byte[] dst, int dOff, byte[] src, int sOff, int w, int h, boolean clockwise) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int nRow = clockwise ? col : w - 1 - col;
                int nCol = clockwise ? h - 1 - row : row;
                dst[dOff + nRow * h + nCol] = src[sOff + row * w + col];
            }
        }
    }

    /** True when at least {@code ratio} of the luma samples are at or below {@code level}. */
    public static boolean IsBlackFrame(byte[] data, int width, int height, int level, float ratio) {
        int total = Math.min(width * height, data.length);
        if (total <= 0) {
            return false;
        }
        int dark = 0;
        for (int i = 0; i < total; i++) {
            if ((data[i] & 0xff) <= level) {
                dark++;
            }
        }
        return dark >= ratio * total;
    }

    /** Frames handed to skin smoothing and the strength of the last one. */
    public static volatile int touchedFrames;
    public static volatile int touchedStrength;

    /** Skin smoothing (the maker's algorithm): the strength is kept, the picture is left as it is. */
    public static void bigo_touchimageWithStrength(byte[] data, int width, int height, int id, int strength) {
        touchedStrength = strength;
        touchedFrames++;
    }

    public static void bigo_closeAutoToucher() {
    }
}
