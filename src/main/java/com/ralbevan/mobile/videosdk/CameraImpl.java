/*
 * Wraps one opened Camera1 device behind ICamera. openCamera reads the camera's fixed facts and a
 * single Parameters object. The config* calls and the immediate setters all edit that same object,
 * and any call that pushes it sends every edit made so far, while preview size and format wait in
 * fields for applyConfigs. The usual sequence is openCamera, config* and applyConfigs,
 * setSurfaceTexture and setFrameProcessor, startPreview, then stopPreview and release. Frames flow
 * from the camera's preview callback into the frame processor, and its buffer goes back to the
 * camera.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.log.Logger;

/**
 * ICamera on the Camera1 API (android.hardware.Camera). As in CameraImpl2, the config* calls only
 * record settings and applyConfigs pushes them to the device. Preview frames arrive in the frame
 * processor's buffer, which is handed back to the camera after each frame.
 */
@SuppressWarnings("deprecation")
public class CameraImpl implements ICamera {
    private static final String TAG = "CameraImpl";

    public final Camera camera;
    /**
     * Filled once in the constructor; facing and orientation are read from it and never refreshed.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    /**
     * One cached copy read at construction; getters such as getMaxZoom and the is*Supported checks
     * answer from it without asking the device again.
     */
    private final Camera.Parameters parameters;
    private int previewWidth;
    private int previewHeight;
    private int previewFormat = ImageFormat.NV21;
    private FrameProcessor frameProcessor;
    private ErrorCallback errorCallback;
    private ReentrantLock cameraLock;
    /**
     * Written only by the preview callback and read from other threads, hence volatile; empty
     * frames are not counted.
     */
    private volatile int captureFrameNum;

    private CameraImpl(int cameraId, Camera camera) {
        this.camera = camera;
        Camera.getCameraInfo(cameraId, info);
        this.parameters = camera.getParameters();
    }

    /** Opens camera {@code cameraId}; throws RuntimeException when the device refuses. */
    public static CameraImpl openCamera(int cameraId) {
        Camera camera = Camera.open(cameraId);
        // A null result is turned into the same RuntimeException type that a refusal from
        // Camera.open raises.
        if (camera == null) {
            throw new RuntimeException("camera " + cameraId + " could not be opened");
        }
        return new CameraImpl(cameraId, camera);
    }

    @Override
    public void applyConfigs() throws RuntimeException {
        // Without a configured size, the camera keeps its current preview size.
        if (previewWidth > 0 && previewHeight > 0) {
            parameters.setPreviewSize(previewWidth, previewHeight);
        }
        parameters.setPreviewFormat(previewFormat);
        // setParameters throws RuntimeException when the device rejects a value, such as an
        // unsupported size or format, and that exception reaches the caller.
        camera.setParameters(parameters);
    }

    @Override
    public void configAntibandingAuto() {
        parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
    }

    @Override
    public void configFocusModeAuto() {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    @Override
    public void configFocusModeVideoContinuous() {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public void configPreviewFormat(int imageFormat) {
        previewFormat = imageFormat;
    }

    @Override
    public void configPreviewSize(int width, int height, int imageFormat) {
        // Only the size is stored; the preview format comes from configPreviewFormat alone.
        previewWidth = width;
        previewHeight = height;
    }

    @Override
    public void enableTorch(boolean enabled) {
        // Pushes the whole cached Parameters, so pending config* edits such as a focus mode reach
        // the device now as well.
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public int getCaptureFrameNum() {
        return captureFrameNum;
    }

    @Override
    public int getMaxZoom() {
        return parameters.getMaxZoom();
    }

    @Override
    public int getOrientation() {
        return info.orientation;
    }

    @Override
    public ViewSize getOptimalPreviewSize(OptimalViewSizeSelector selector) {
        // Sizes are offered in the camera's own order; when none are reported, the selector is
        // never called and null is returned.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        ViewSize[] viewSizes = new ViewSize[sizes.size()];
        for (int i = 0; i < viewSizes.length; i++) {
            viewSizes[i] = new ViewSize(sizes.get(i).width, sizes.get(i).height);
        }
        return selector.selectOptimalViewSize(viewSizes);
    }

    /** Camera1 tells no sensor size; the preview size stands for it. */
    @Override
    public int getSensorHeight() {
        return previewHeight;
    }

    @Override
    public int getSensorWidth() {
        return previewWidth;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            // This method declares no checked exception, so the IOException travels wrapped in a
            // RuntimeException.
            throw new RuntimeException("preview texture refused", e);
        }
    }

    @Override
    public boolean isAntibandingsSupported() {
        List<String> modes = parameters.getSupportedAntibanding();
        return modes != null && !modes.isEmpty();
    }

    @Override
    public boolean isAntibandingAutoSupported() {
        List<String> modes = parameters.getSupportedAntibanding();
        return modes != null && modes.contains(Camera.Parameters.ANTIBANDING_AUTO);
    }

    @Override
    public boolean isAutoFocusSupported() {
        return supportsFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    @Override
    public boolean isFacingFront() {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isFaceDetectionSupported() {
        return parameters.getMaxNumDetectedFaces() > 0;
    }

    @Override
    public boolean isFlashModeTorchSupported() {
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isFlashSupported() {
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && !modes.isEmpty();
    }

    @Override
    public boolean isFocusAreaSupported() {
        return parameters.getMaxNumFocusAreas() > 0;
    }

    @Override
    public boolean isFocusSupported() {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && !modes.isEmpty();
    }

    /** Camera1 only focuses in auto mode when autoFocus is called. */
    @Override
    public boolean isManuallyStartAutoFocusNeeded() {
        // Reads the cached mode, so it reflects configFocusModeAuto even before applyConfigs has
        // pushed it.
        return Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode());
    }

    @Override
    public boolean isMeteringAreaSupported() {
        return parameters.getMaxNumMeteringAreas() > 0;
    }

    @Override
    public boolean isPreviewFormatSupported(int imageFormat) {
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        return formats != null && formats.contains(imageFormat);
    }

    @Override
    public boolean isVideoContinuousFocusSupported() {
        return supportsFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public boolean isZoomSupported() {
        return parameters.isZoomSupported();
    }

    @Override
    public void release() {
        camera.setPreviewCallbackWithBuffer(null);
        camera.release();
    }

    @Override
    public void resetMeteringArea() {
        // Null hands metering back to the camera's own choice and is pushed at once.
        parameters.setMeteringAreas(null);
        camera.setParameters(parameters);
    }

    /** Runs one autofocus pass that reports to the given Camera.AutoFocusCallback. */
    @Override
    public void setAutoFocusCallback(AutoFocusCallback autoFocusCallback) {
        // A null argument, or a callback object that is not a Camera.AutoFocusCallback, leads to
        // autoFocus(null), so the focus result is reported to no one.
        Object cb = autoFocusCallback == null ? null : autoFocusCallback.getAutoFocusCallback();
        camera.autoFocus(cb instanceof Camera.AutoFocusCallback ? (Camera.AutoFocusCallback) cb : null);
    }

    @Override
    public void setErrorCallback(final ErrorCallback error) {
        errorCallback = error;
        // The handler reads the field at error time, so a later call retargets it; the device
        // error code is only logged, since ErrorCallback.onError takes none.
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int code, Camera cam) {
                Logger.error(TAG, "camera error " + code);
                if (errorCallback != null) {
                    errorCallback.onError();
                }
            }
        });
    }

    @Override
    public void setFocusArea(Rect rect) {
        // Replaces all focus areas with this one rect at weight 1000, the highest Camera.Area
        // allows, and pushes it at once; the rect is in the camera's -1000..1000 coordinate space.
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        camera.setParameters(parameters);
    }

    @Override
    public void setFrameProcessor(final FrameProcessor processor) {
        frameProcessor = processor;
        // With-buffer mode delivers only into buffers handed back by addCallbackBuffer, so every
        // path below returns one; otherwise frames stop once the queued buffers run out.
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (data == null || data.length == 0) {
                    processor.onEmptyFrame();
                } else {
                    captureFrameNum++;
                    byte[] buffer = processor.getCameraBufData();
                    // When the camera filled the processor's own array, no copy is made. Otherwise
                    // the frame is copied into that array, which is reallocated when missing or
                    // sized differently, e.g. a 460800-byte 640x480 NV21 buffer meeting a
                    // 3110400-byte 1920x1080 frame.
                    if (buffer != data) {
                        if (buffer == null || buffer.length != data.length) {
                            buffer = new byte[data.length];
                        }
                        System.arraycopy(data, 0, buffer, 0, data.length);
                        processor.setCameraBufData(buffer);
                    }
                    processor.onNonemptyFrame(buffer);
                }
                // the processor may have swapped its buffer; the camera fills whichever it holds now
                byte[] next = processor.getCameraBufData();
                // Falls back to the array just filled when the processor holds none, so the camera
                // is never left without a buffer.
                camera.addCallbackBuffer(next != null && next.length > 0 ? next : data);
            }
        });
    }

    @Override
    public void setLock(ReentrantLock reentrantLock) {
        cameraLock = reentrantLock;
    }

    @Override
    public void setMeteringArea(Rect rect) {
        parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        camera.setParameters(parameters);
    }

    @Override
    public void setZoom(int zoom) {
        // Clamped to 0..max zoom: with a maximum of 30, 50 becomes 30 and -3 becomes 0.
        parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        camera.setParameters(parameters);
    }

    @Override
    public void startPreview() throws Exception {
        byte[] buffer = frameProcessor == null ? null : frameProcessor.getCameraBufData();
        // Bytes for one frame: 1280x720 NV21 at 12 bits per pixel gives 1382400.
        int size = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(previewFormat) / 8;
        // The processor's buffer is reused if it is large enough. With no size yet (0), or an
        // unknown format (getBitsPerPixel gives -1, so the size is negative), a one-byte array is
        // queued instead, since Math.max keeps the length at least 1.
        camera.addCallbackBuffer(buffer != null && buffer.length >= size && size > 0 ? buffer : new byte[Math.max(size, 1)]);
        camera.startPreview();
    }

    @Override
    public void stopFaceDetection() {
        try {
            // A RuntimeException from the device is logged as a warning and not passed on.
            camera.stopFaceDetection();
        } catch (RuntimeException e) {
            Logger.warn(TAG, "face detection was not running");
        }
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    private boolean supportsFocusMode(String mode) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }
}
