/*
 * Exposes Java static entry points over native routines that convert, flip, mirror and scale YUV
 * and RGBA frame buffers. Each public method passes its arguments unchanged to one private native
 * method, except scale, which is the native entry itself. Methods that take one array and return
 * void can hand back output only through that array. The RGBA and scaling methods write into a
 * separate output buffer. No state is kept between calls.
 */
package com.ralbevan.mobile.videosdk;

public class VideoTransform {
    private static native boolean nativeScaleYuv420p(byte[] in, int inWidth, int inHeight, byte[] out, int outWidth, int outHeight);

    private static native void nativeConvertMirroredImageYv12(byte[] in, int width, int height);

    private static native void nativeConvertYuvRGBAto420p(byte[] rgbIn, byte[] yuvOut, int width, int height,
                                                          boolean isYuvMirror, int useFixFace);

    private static native void nativeUpsideDownYv12(byte[] in, int width, int height);

    private static native void nativeConvertNv21toYuv420p(byte[] in, int width, int height);

    private static native void nativeConvertYv12toNv21(byte[] in, int width, int height);

    private static native void nativeConvertYuv420ptoNv21(byte[] in, int width, int height);

    /**
     * With one buffer and a void return, any result of the native routine can only appear in in
     * itself; the same holds for the next four wrappers.
     */
    public static void upsideDownYv12(byte[] in, int width, int height) {
        nativeUpsideDownYv12(in, width, height);
    }

    public static void convertMirroredImageYv12(byte[] in, int width, int height) {
        nativeConvertMirroredImageYv12(in, width, height);
    }

    public static void convertNv21toYuv420p(byte[] in, int width, int height) {
        nativeConvertNv21toYuv420p(in, width, height);
    }

    public static void convertYv12toNv21(byte[] in, int width, int height) {
        nativeConvertYv12toNv21(in, width, height);
    }

    public static void convert420ptoNv21(byte[] in, int width, int height) {
        nativeConvertYuv420ptoNv21(in, width, height);
    }
    /**
     * Reads rgbIn and writes into the caller-supplied yuvOut, so yuvOut must already be allocated
     * when this is called.
     */
    public static void convertRGBAto420p(byte[] rgbIn, byte[] yuvOut, int width, int height,
                                          boolean isYuvMirror, int useFixFace) {
        nativeConvertYuvRGBAto420p(rgbIn, yuvOut, width, height, isYuvMirror, useFixFace);
    }

    /**
     * Returns the native boolean unchanged; callers get no other signal of how scaling went.
     */
    public static boolean scaleYuv420p(byte[] in, int inWidth, int inHeight, byte[] out, int outWidth, int outHeight) {
        return nativeScaleYuv420p(in, inWidth, inHeight, out, outWidth, outHeight);
    }

    /**
     * Declared public native, so callers reach it directly with no Java wrapper.
     */
    public static native void scale(byte[] inBuf, int inWidth, int inHeight, int widthRatio, int heightRatio,
                             byte[] outBuf, int outWidth, int outHeight);
}
