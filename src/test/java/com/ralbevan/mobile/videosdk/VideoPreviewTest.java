package com.ralbevan.mobile.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;

import com.ralbevan.mobile.util.AppType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import videosdk.core.base.jni.JniProxyHolder;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest {

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void localPreviewOpensCameraAndFramesReachTheEncoder() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        YYVideo video = new YYVideo(RuntimeEnvironment.getApplication(), AppType.MultiConference, false);
        video.enableCamera2API(false);
        video.setCameraIndex(0);
        video.bind();
        video.startVideo();
        video.EnableFaceBeautify(true);
        video.setBeautifyStrength(40);
        video.resumeCapture();

        assertTrue(video.mCamera instanceof CameraImpl);
        Camera camera = ((CameraImpl) video.mCamera).camera;
        int before = JniProxyHolder.proxy.encodedFrames;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 100);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        waitFor(() -> JniProxyHolder.proxy.encodedFrames > before);

        assertTrue(JniProxyHolder.proxy.encodedFrames > before);
        assertNotNull(JniProxyHolder.proxy.lastEncodedFrame);
        // beauty on: the frame was smoothed with the strength given (kept as a negative level)
        assertTrue(AutoToucherWrapper.touchedFrames > 0);
        assertEquals(-40, AutoToucherWrapper.touchedStrength);
        video.pauseCapture();
        assertEquals(null, video.mCamera);
    }
}
