/*
 * Wraps an Android camera2 device behind the ICamera interface, so callers can open a camera,
 * query what it supports, configure focus, metering, torch, zoom and antibanding, and receive
 * preview frames. openCamera blocks until the device opens and creates one preview request
 * builder, which every config method then mutates. Changes reach the camera only when that builder
 * is rebuilt and submitted, usually by stopping the repeating request and starting it again.
 * applyConfigs creates an ImageReader and a capture session that targets it, and must run before
 * startPreview, setFocusArea or any other call that uses the session. Native code copies each
 * frame from the reader into the frame processor's buffer.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import app.log.Logger;

/**
 * Capability queries read the CameraCharacteristics cached when the device opened. When a key is
 * absent, they answer false, 0 or -1 rather than throwing.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraImpl2 implements ICamera {

    private static final String TAG = CameraImpl2.class.getSimpleName();

    /**
     * Set only in onOpened. If it is still null once openCamera's wait ends, opening failed.
     */
    private CameraDevice cameraDevice;
    /**
     * Shared request template. Config methods mutate it, and each submission builds a fresh
     * CaptureRequest from its current state, so settings persist across later submissions.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Assigned in applyConfigs once the session is configured, and null until then.
     */
    private CameraCaptureSession captureSession;
    private CameraCharacteristics characteristics;
    private ImageReader imageReader;
    /**
     * Read when applyConfigs creates an ImageReader, so setFrameProcessor must be called before
     * applyConfigs for frames to be delivered.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener;
    private SurfaceTexture surfaceTexture;
    private ErrorCallback errorCallback;
    private int previewSizeWidth, previewSizeHeight;
    private int previewFormat;
    private ReentrantLock cameraLock;
    /**
     * Looper of the thread started in openCamera. Device state callbacks and image-available
     * callbacks run on it, and release quits it.
     */
    private Handler handler;
    /**
     * Only read in the focus capture callback. There, true makes the session abort in-flight
     * captures as soon as a partial result arrives.
     */
    private boolean cancelAutoFocusImmediately = false;

    /**
     * Opens the camera with the given numeric id and blocks the calling thread on a latch until
     * the open succeeds, fails or throws. Each of those paths counts the latch down. Returns null
     * when no device was obtained, after release has quit the handler thread.
     */
    public static CameraImpl2 openCamera(final Context context, int cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Logger.info(TAG, "after get CameraManager");
        // One count, released by onOpened, onDisconnected, onError or the catch block below.
        final CountDownLatch openLatch = new CountDownLatch(1);
        // Device callbacks go to this dedicated looper, so they can run while the calling thread
        // waits on the latch. If they were posted to the caller's own looper, the wait below would
        // block them forever.
        HandlerThread handlerThread = new HandlerThread(CameraImpl2.class.getName());
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        final CameraImpl2 camera = new CameraImpl2(handler);
        try {
            manager.openCamera(String.valueOf(cameraId), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera.cameraDevice = device;
                    try {
                        camera.characteristics = manager.getCameraCharacteristics(device.getId());
                    } catch (CameraAccessException e) {
                        Logger.info(TAG, "failed to get CameraCharacteristics", e);
                    }
                    Logger.info(TAG, "succeed in opening the camera");
                    // The builder is created here, before the latch releases, so it already exists
                    // when openCamera returns the camera.
                    camera.genPreviewRequestBuilder();
                    openLatch.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    Logger.warn(TAG, "CameraDevice.StateCallback.onDisconnected");
                    // Counting down before release lets the waiting openCamera proceed. If
                    // disconnection comes before onOpened, cameraDevice is still null and
                    // openCamera returns null.
                    openLatch.countDown();
                    camera.release();
                    if (camera.errorCallback != null) {
                        camera.errorCallback.onError();
                    }
                }

                @Override
                public void onError(CameraDevice device, int errCode) {
                    Logger.info(TAG, "CameraDevice.StateCallback.onError\terrCode:\t" + errCode);
                    openLatch.countDown();
                    camera.release();
                    if (camera.errorCallback != null) {
                        camera.errorCallback.onError();
                    }
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    Logger.debug(TAG, "CameraDevice.StateCallback.onClosed\t");
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Logger.error(TAG, "manager.openCamera exception", e);
            openLatch.countDown();
        }
        try {
            openLatch.await();
        } catch (InterruptedException e) {
            Logger.error(TAG, "openLatch.await", e);
        }
        // Null here means onOpened never ran: an error, a disconnection, an exception or an
        // interrupted wait ended the latch first.
        if (camera.cameraDevice == null) {
            camera.release();
            return null;
        }
        return camera;
    }

    private CameraImpl2(Handler handler) {
        this.handler = handler;
    }

    /**
     * TEMPLATE_PREVIEW supplies the camera's preview defaults. If creation throws, the builder
     * stays null.
     */
    private void genPreviewRequestBuilder() {
        try {
            this.previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            Logger.error(TAG, "failed to generate preview request builder", e);
        }
    }

    /**
     * Only stores the dimensions; they take effect when applyConfigs sizes the ImageReader.
     */
    @Override
    public void configPreviewSize(int previewSizeWidth, int previewSizeHeight, int previewSizeType) {
        this.previewSizeWidth = previewSizeWidth;
        this.previewSizeHeight = previewSizeHeight;
    }

    /**
     * applyConfigs accepts only ImageFormat.YUV_420_888 and throws for any other stored value.
     */
    @Override
    public void configPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    @Override
    public boolean isFocusSupported() {
        // A camera with no AF modes reported other than OFF, such as a fixed-focus camera, counts
        // as having no focus support.
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return false;
        }
        for (int mode : modes) {
            if (mode != CaptureRequest.CONTROL_AF_MODE_OFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when AUTO, the mode setFocusArea switches to, is listed.
     */
    @Override
    public boolean isAutoFocusSupported() {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return false;
        }
        for (int mode : modes) {
            if (CaptureRequest.CONTROL_AF_MODE_AUTO == mode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isVideoContinuousFocusSupported() {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return false;
        }
        for (int mode : modes) {
            if (CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the other config setters, this only changes the builder. It reaches the camera on the
     * next submitted request, such as startPreview.
     */
    @Override
    public void configFocusModeVideoContinuous() {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public void configFocusModeAuto() {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    }

    /**
     * Focus regions are usable only when the device accepts at least one AF region; a missing key
     * counts as unsupported.
     */
    @Override
    public boolean isFocusAreaSupported() {
        Integer max = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return max != null && max > 0;
    }

    @Override
    public boolean isMeteringAreaSupported() {
        Integer max = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return max != null && max > 0;
    }

    /**
     * Runs a one-shot autofocus on focusRect, in sensor active-array coordinates. It stops the
     * repeating preview and sends a capture with AF trigger CANCEL and AF off, which resets any
     * earlier focus sweep. A second capture then sets the region, AUTO mode and trigger START.
     * When that capture completes, the trigger is cleared and the repeating preview resumes.
     */
    @Override
    public void setFocusArea(final Rect focusRect) {
        try {
            captureSession.stopRepeating();
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            captureSession.capture(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Logger.error(TAG, "failed to set CameraAccessException", e);
            return;
        }
        // Weight 999, one below the library maximum of 1000, gives this region near-top priority
        // for focus.
        MeteringRectangle area = new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{area});
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        try {
            // With a null handler, these callbacks are delivered on the calling thread's Looper,
            // so setFocusArea must be called from a thread that has one.
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                    super.onCaptureProgressed(session, request, partialResult);
                    if (cancelAutoFocusImmediately) {
                        try {
                            session.abortCaptures();
                        } catch (CameraAccessException e) {
                            Logger.error(TAG, "error while aborting catpures", e);
                        }
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Clearing the trigger keeps the resumed repeating request from firing START
                    // on every frame, which would restart the focus sweep each time.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    try {
                        // Resumes with AUTO mode and the region still set in the builder, so the
                        // lens holds the focused position rather than returning to continuous
                        // focus.
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        Logger.error(TAG, "error after focus capture", e);
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.error(TAG, "failed to set CameraAccessException", e);
        }
    }

    @Override
    public boolean isFlashSupported() {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (available != null) {
            return available;
        }
        return false;
    }

    /**
     * Reads the same FLASH_INFO_AVAILABLE key as isFlashSupported, because camera2 runs any
     * available flash unit as a torch through FLASH_MODE_TORCH.
     */
    @Override
    public boolean isFlashModeTorchSupported() {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (available != null) {
            return available;
        }
        return false;
    }

    @Override
    public boolean isAntibandingsSupported() {
        int[] available = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        return available != null && available.length != 0;
    }

    @Override
    public boolean isAntibandingAutoSupported() {
        if (isAntibandingsSupported()) {
            int[] available = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
            if (available != null) {
                for (int mode : available) {
                    if (mode == CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void configAntibandingAuto() {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
    }

    /**
     * Weight 999 gives this region near-maximum priority for auto-exposure.
     */
    @Override
    public void setMeteringArea(final Rect meteringRect) {
        setMeteringAreaInternal(meteringRect, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * Covers the whole active array with weight 0; for example, a 4000x3000 sensor yields Rect(0,
     * 0, 3999, 2999). When every region has weight 0, camera2 lets the device meter without a
     * specific area.
     */
    @Override
    public void resetMeteringArea() {
        setMeteringAreaInternal(new Rect(0, 0, getSensorWidth() - 1, getSensorHeight() - 1), 0);
    }

    /**
     * Builds or rebuilds the output pipeline for the stored size and format. The first call
     * creates an ImageReader and adds its surface to the builder. A later call with a new size
     * stops and closes the old session and swaps the reader surface in the builder. It then
     * creates a session for that single surface and blocks until configuration ends, throwing
     * RuntimeException on failure, interruption or access errors. Preview does not start here;
     * call startPreview afterward.
     */
    @Override
    public void applyConfigs() {
        try {
            if (previewFormat != ImageFormat.YUV_420_888) {
                Logger.info(TAG, "only support YUV_420_888 now");
                throw new RuntimeException("ImageFormat is not YUV_420_888");
            }

            // same size as the current reader, no need to reconfigure session
            if (imageReader != null && imageReader.getWidth() == previewSizeWidth && imageReader.getHeight() == previewSizeHeight) {
                captureSession.stopRepeating();
                previewRequestBuilder.build();
                return;
            }

            // maxImages 2 means at most two frames can be held at once, so each frame must be
            // closed, as the listener does, before later ones can be acquired.
            if (this.imageReader == null) {
                this.imageReader = ImageReader.newInstance(previewSizeWidth, previewSizeHeight, previewFormat, 2);
                this.imageReader.setOnImageAvailableListener(onImageAvailableListener, handler);
                previewRequestBuilder.addTarget(this.imageReader.getSurface());
            } else {
                captureSession.stopRepeating();
                captureSession.close();
                // The new session lists only the new surface, and camera2 rejects requests that
                // target a surface outside the session, so the old target must be removed.
                previewRequestBuilder.removeTarget(this.imageReader.getSurface());
                this.imageReader = ImageReader.newInstance(previewSizeWidth, previewSizeHeight, previewFormat, 2);
                this.imageReader.setOnImageAvailableListener(onImageAvailableListener, this.handler);
                previewRequestBuilder.addTarget(this.imageReader.getSurface());
            }
            previewRequestBuilder.build();
            // previewLatch opens on either outcome, while previewSuccessLatch opens only in
            // onConfigured. Its count after the wait therefore tells success from failure.
            final CountDownLatch previewLatch = new CountDownLatch(1);
            final CountDownLatch previewSuccessLatch = new CountDownLatch(1);

            // Session callbacks run on a short-lived thread of their own, so they can arrive while
            // this thread blocks on the latch. Whichever callback fires quits that thread.
            HandlerThread handlerThread = new HandlerThread("preview background thread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            cameraDevice.createCaptureSession(Collections.singletonList(this.imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    previewSuccessLatch.countDown();
                    previewLatch.countDown();
                    handlerThread.quitSafely();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    previewLatch.countDown();
                    handlerThread.quitSafely();
                }
            }, handler);
            try {
                previewLatch.await();
                if (previewSuccessLatch.getCount() != 0) {
                    throw new RuntimeException();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException();
            }
        } catch (CameraAccessException e) {
            Logger.error(TAG, "failed to applyConfigs", e);
            throw new RuntimeException();
        }
    }

    /**
     * Checks whether the device can output frames in the given ImageFormat at any size; false when
     * the stream map is missing.
     */
    @Override
    public boolean isPreviewFormatSupported(int imageFormat) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return map != null && map.isOutputSupportedFor(imageFormat);
    }

    @Override
    public int getCaptureFrameNum() {
        return 0;
    }

    @Override
    public boolean isFacingFront() {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            Logger.debug(TAG, "camera lens facing front");
            return true;
        } else {
            Logger.debug(TAG, "camera lens not facing front");
            return false;
        }
    }

    /**
     * Sensor rotation in degrees clockwise (0, 90, 180 or 270, as the camera2 key defines it), or
     * -1 when the key is missing.
     */
    @Override
    public int getOrientation() {
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (orientation != null) {
            return orientation;
        } else {
            return -1;
        }
    }

    /**
     * Closes the session, then the device, then quits the looper that openCamera started, and
     * finally frees the reader. Each step checks for null, so it can run after a partial open, as
     * when openCamera or the device error callbacks call it.
     */
    @Override
    public void release() {
        if (captureSession != null) {
            captureSession.close();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        // After quitSafely, messages already queued still run, but new posts to this handler are
        // dropped, so later image callbacks are not delivered.
        handler.getLooper().quitSafely();
        if (imageReader != null) {
            imageReader.getSurface().release();
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Converts every YUV_420_888 output size the device supports into a ViewSize and lets the
     * selector choose. Returns null without calling the selector if the map is missing or the size
     * list is missing or empty.
     */
    @Override
    public ViewSize getOptimalPreviewSize(ICamera.OptimalViewSizeSelector selector) {
        ViewSize viewSize = null;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return viewSize;
        }
        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            return viewSize;
        }
        ViewSize[] viewSizes = new ViewSize[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            viewSizes[i] = new ViewSize(sizes[i].getWidth(), sizes[i].getHeight());
        }
        return selector.selectOptimalViewSize(viewSizes);
    }

    /**
     * Width of the active pixel array, the coordinate space used by focus, metering and zoom
     * rectangles; 0 if unknown.
     */
    @Override
    public int getSensorWidth() {
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (rect != null) {
            return rect.width();
        } else {
            return 0;
        }
    }

    @Override
    public int getSensorHeight() {
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (rect != null) {
            return rect.height();
        }
        return 0;
    }

    /**
     * Starts the repeating request from the builder's current state. The session must exist, so
     * applyConfigs has to run first; frames then flow to the listener set by setFrameProcessor.
     */
    @Override
    public void startPreview() throws Exception {
        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
    }

    @Override
    public void stopPreview() {
        try {
            captureSession.stopRepeating();
        } catch (CameraAccessException e) {
            Logger.error(TAG, "error in stopPreview", e);
        }
    }

    @Override
    public boolean isManuallyStartAutoFocusNeeded() {
        return false;
    }

    /**
     * Sets FLASH_MODE on the builder and resubmits the repeating request so the change shows at
     * once. This also starts the preview stream if it was stopped.
     */
    @Override
    public void enableTorch(boolean enable) {
        if (enable) {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        try {
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Logger.error(TAG, "error when enabling torch", e);
        }
    }

    @Override
    public boolean isFaceDetectionSupported() {
        Integer max = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        return max != null && max > 0;
    }

    /**
     * acquireLatestImage drops older queued frames, so a slow processor only ever sees the newest
     * one.
     */
    @Override
    public void setFrameProcessor(final FrameProcessor processor) {
        onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Null when no new image is ready, for example when the latest one was already
                // taken.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // The processor supplies the buffer; it is filled in place and then handed back
                // through onNonemptyFrame.
                byte[] cameraBufData = processor.getCameraBufData();
                getYuv420pDataFromImage(image, cameraBufData);
                processor.onNonemptyFrame(cameraBufData);
                // Closing returns the image to the reader; with its capacity of two, images left
                // open would stop further frames.
                image.close();
            }
        };
    }

    @Override
    public void setLock(ReentrantLock lock) {
        this.cameraLock = lock;
    }

    @Override
    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void stopFaceDetection() {
    }

    @Override
    public void setAutoFocusCallback(AutoFocusCallback callback) {
    }

    /**
     * Runs one auto-exposure precapture sequence on meteringRect. It stops the repeating preview,
     * then captures with AE on, the single region and trigger START. When that capture completes,
     * it sets the trigger to CANCEL and resumes the repeating preview. No handler is passed, so
     * callbacks arrive on the calling thread's Looper.
     */
    private void setMeteringAreaInternal(final Rect meteringRect, final int meteringWeight) {
        try {
            captureSession.stopRepeating();
            MeteringRectangle area = new MeteringRectangle(meteringRect, meteringWeight);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{area});
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Replacing START keeps the resumed repeating request from launching a new
                    // precapture on every frame.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                    try {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.error(TAG, "failed to setMeteringArea", e);
        }
    }

    /**
     * Digital zoom counts as available whenever the device reports a maximum zoom factor, even a
     * factor of 1.0.
     */
    @Override
    public boolean isZoomSupported() {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) != null;
    }

    /**
     * Crops the active array to a centred rectangle shrunk by the zoom ratio. For example, zoom 11
     * gives ratio (11 + 9) / 10 = 2.0. On a 4000x3000 array at origin 0, the crop is 2000x1500
     * with dx 1000 and dy 750, giving Rect(1000, 750, 3000, 2250). Zoom 1 keeps the full array.
     * The repeating request is then resubmitted so the crop applies at once.
     */
    @Override
    public void setZoom(int zoom) {
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (rect == null) {
            Logger.warn(TAG, "failed to get SENSOR_INFO_ACTIVE_ARRAY_SIZE");
            return;
        }
        // zoom level 1 is no magnification, each further level adds 0.1x
        float ratio = (float) (zoom + 9) / 10;
        int width = (int) (rect.width() / ratio);
        int height = (int) (rect.height() / ratio);
        Logger.info(TAG, "onTouch, zoom:\t" + zoom + "\tw:\t" + width + "\th:\t" + height);
        // Half of the trimmed width and height is taken from each side, so the crop stays centred
        // on the sensor.
        int dx = (rect.width() - width) / 2;
        int dy = (rect.height() - height) / 2;
        Rect area = new Rect(rect.left + dx, rect.top + dy, rect.right - dx, rect.bottom - dy);
        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, area);
        try {
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Logger.error(TAG, "failed to set zoom", e);
        }
    }

    /**
     * Inverts setZoom's mapping ratio = (zoom + 9) / 10. A maximum factor of 4.0 gives 4.0 * 10 -
     * 9 = 31, and setZoom(31) crops to a quarter of the width. The cast truncates, so 3.95 gives
     * 30. Returns 0 when the key is missing.
     */
    @Override
    public int getMaxZoom() {
        Float max = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (max != null) {
            Logger.info(TAG, "getMaxZoom:\t" + max);
            return (int) (max * 10 - 9);
        } else {
            return 0;
        }
    }

    /**
     * Returns without writing data unless the image is YUV_420_888. Plane 0 holds luma and planes
     * 1 and 2 the two chroma planes. Each plane goes to the native call with its own pixel and row
     * stride, because YUV_420_888 allows interleaved chroma (pixel stride 2) and padded rows (row
     * stride above width), and the strides let each plane be read correctly into data.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getYuv420pDataFromImage(Image image, byte[] data) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            Logger.info(TAG, "image format is not YUV_420_888");
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        YYVideoJniProxy.getYuv420pFromImagePlane(data, width, height, planes[0].getBuffer()
                , planes[0].getPixelStride(), planes[0].getRowStride()
                , uBuffer, planes[1].getPixelStride(), planes[1].getRowStride()
                , vBuffer, planes[2].getPixelStride(), planes[2].getRowStride());
    }
}
