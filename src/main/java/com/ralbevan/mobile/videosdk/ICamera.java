/*
 * Declares the contract for a camera device. It has config setters for preview format, size, focus
 * mode and antibanding, paired with an applyConfigs step that may throw a RuntimeException. It
 * also has capability queries, preview start and stop, zoom, torch, focus and metering areas, and
 * release. Frames go to a FrameProcessor, errors to an ErrorCallback, and focus results to an
 * AutoFocusCallback holder, and a caller-supplied ReentrantLock can be handed in through setLock.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import java.util.concurrent.locks.ReentrantLock;

import app.log.Logger;

public interface ICamera {
    /**
     * Callers should expect an unchecked RuntimeException here, since the declaration names it.
     */
    void applyConfigs() throws RuntimeException;

    void configAntibandingAuto();

    void configFocusModeAuto();

    void configFocusModeVideoContinuous();

    void configPreviewFormat(int imageFormat);

    void configPreviewSize(int width, int height, int imageFormat);

    void enableTorch(boolean enabled);

    int getCaptureFrameNum();

    int getMaxZoom();

    int getOrientation();

    /**
     * The selector receives an array of ViewSize candidates and returns one of them, so the choice
     * rule belongs to whoever supplies the selector.
     */
    ViewSize getOptimalPreviewSize(OptimalViewSizeSelector optimalViewSizeSelector);

    int getSensorHeight();

    int getSensorWidth();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    boolean isAntibandingsSupported();

    boolean isAntibandingAutoSupported();

    boolean isAutoFocusSupported();

    boolean isFacingFront();

    boolean isFaceDetectionSupported();

    boolean isFlashModeTorchSupported();

    boolean isFlashSupported();

    boolean isFocusAreaSupported();

    boolean isFocusSupported();

    boolean isManuallyStartAutoFocusNeeded();

    boolean isMeteringAreaSupported();

    boolean isPreviewFormatSupported(int imageFormat);

    boolean isVideoContinuousFocusSupported();

    boolean isZoomSupported();

    void release();

    void resetMeteringArea();

    void setAutoFocusCallback(AutoFocusCallback autoFocusCallback);

    void setErrorCallback(ErrorCallback error);

    void setFocusArea(Rect rect);

    void setFrameProcessor(FrameProcessor frameProcessor);

    void setLock(ReentrantLock reentrantLock);

    void setMeteringArea(Rect rect);

    void setZoom(int zoom);

    void startPreview() throws Exception;

    void stopFaceDetection();

    void stopPreview();

    public interface OptimalViewSizeSelector {
        ViewSize selectOptimalViewSize(ViewSize[] viewSizes);
    }

    /**
     * Plain mutable size pair; the constructor takes width before height even though the fields
     * are declared height first.
     */
    public static class ViewSize {
        public int height;
        public int width;

        public ViewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Generic holder that only stores and returns one callback object of any type T, adding no
     * behaviour of its own.
     */
    public static class AutoFocusCallback<T> {
        public T autoFocusCallback;

        public void setAutoFocusCallback(T callback) {
            this.autoFocusCallback = callback;
        }

        public T getAutoFocusCallback() {
            return this.autoFocusCallback;
        }
    }

    public interface ErrorCallback {
        void onError();
    }

    public interface FrameProcessor {
        byte[] getCameraBufData();

        void onEmptyFrame();

        void onNonemptyFrame(byte[] frame);

        void setCameraBufData(byte[] data);

        /**
         * No-op FrameProcessor: empty frames and buffer updates are ignored, nonempty frames are
         * dropped after an error-level log, and getCameraBufData returns a new zero-length array
         * on each call rather than null.
         */
        public static class EmptyFrameProcessor implements FrameProcessor {
            private static final String TAG = "EmptyFrameProcessor";

            @Override
            public void onNonemptyFrame(byte[] data) {
                Logger.error(TAG, "onNonemptyFrame: ");
            }

            @Override
            public void onEmptyFrame() {
            }

            @Override
            public byte[] getCameraBufData() {
                return new byte[0];
            }

            @Override
            public void setCameraBufData(byte[] data) {
            }
        }
    }
}
