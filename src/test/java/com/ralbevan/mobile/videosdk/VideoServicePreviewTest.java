/*
 * Robolectric tests that drive VideoService through binding and live-mode preparation against
 * shadowed Android cameras, then check what reaches the JNI proxy, the engine callback and the
 * camera field. The helper wraps a real AVContext in a dynamic proxy that hands out its own
 * ClientConfig and callback wrapper and forwards every other call. The first test pushes one
 * preview frame through to the encoder and stops the preview; the second gives the camera only a
 * 1920x1080 preview size and checks that opening it raises no error.
 */
package com.ralbevan.mobile.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import app.audio.ChannelConfig;
import app.audio.VideoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.impl.ClientConfig;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import sg.bigo.opensdk.utils.VideoEncoderConfiguration.VideoResolutionConfigType;
import videosdk.core.base.jni.JniProxyHolder;

@RunWith(RobolectricTestRunner.class)
public class VideoServicePreviewTest {

    /** The real module holder, with the client configuration and callback the factory would give it. */
    static IAVContext context(Application app, ChannelConfig config) {
        AVContext base = new AVContext(app, new DeveloperInfo("app-1"), config);
        ClientConfig clientConfig = new ClientConfig(base, app);
        // The wrapper is bound to the main looper, so its handler calls are posted there and only
        // run when that looper is idled.
        AVEngineCallbackWrapper callback = new AVEngineCallbackWrapper(base, Looper.getMainLooper());
        // Matching is by method name only, so any overload of getClientConfig or
        // getAVEngineCallback returns the same object; all other methods run reflectively on base
        // with the original arguments.
        return (IAVContext) Proxy.newProxyInstance(IAVContext.class.getClassLoader(), new Class<?>[]{IAVContext.class},
                (proxy, method, args) -> method.getName().equals("getClientConfig") ? clientConfig
                        : method.getName().equals("getAVEngineCallback") ? callback : method.invoke(base, args));
    }

    @Test
    public void localPreviewOpensTheCameraAndItsFramesReachTheEncoder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 as front-facing so the service has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        ChannelConfig config = new ChannelConfig();
        config.clientRole = AVEngineConstant.ClientRole.ROLE_BROADCAST;

        VideoService service = new VideoService(app, context(app, config), config);
        assertTrue(service.bindService());
        service.setupLocalView(1L, new GLSurfaceView(app), 1);
        service.enableBeautyMode(true);
        service.setBeautifyStrength(40);
        // a broadcaster's live mode selects Camera1 and starts capture
        service.prepareLiveMode();

        assertTrue(service.videoEngine.mCamera instanceof CameraImpl);
        Camera camera = ((CameraImpl) service.videoEngine.mCamera).camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Taking the count before the callback lets the later check see only frames from this one
        // preview buffer.
        int before = JniProxyHolder.proxy.encodedFrames;
        // A YUV 4:2:0 buffer holds one luma byte per pixel plus half as many chroma bytes, so a
        // 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 100);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        // The poll lets encoding finish asynchronously: up to 200 checks 10 ms apart, about 2
        // seconds, ending as soon as the count moves.
        for (int i = 0; i < 200 && JniProxyHolder.proxy.encodedFrames == before; i++) {
            Thread.sleep(10);
        }

        assertTrue(JniProxyHolder.proxy.encodedFrames > before);
        assertNotNull(JniProxyHolder.proxy.lastEncodedFrame);
        // beauty on: the frame was smoothed with the strength given (kept as a negative level)
        assertEquals(-40, AutoToucherWrapper.touchedStrength);
        // the running time counts from the first frame, once however often it is asked
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second of clock after the first frame gives 1000 ms.
        assertEquals(1000, service.videoEngine.getVideoDuration());
        assertEquals(1000, service.videoEngine.getVideoDuration());

        service.stopPreview();
        // Stopping the preview drops the camera reference.
        assertNull(service.videoEngine.mCamera);
    }

    @Test
    public void aCaptureAboveHdOpensBeforeAnyViewIsSet() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // the camera offers 1920x1080 only; its parameters stay with its id
        Camera probe = Camera.open(0);
        // Clearing the list first leaves the added size as the only supported one.
        Shadows.shadowOf(probe.getParameters()).initSupportedPreviewSizes();
        Shadows.shadowOf(probe.getParameters()).addSupportedPreviewSize(1920, 1080);
        probe.release();
        ChannelConfig config = new ChannelConfig();
        config.clientRole = AVEngineConstant.ClientRole.ROLE_BROADCAST;
        IAVContext context = context(app, config);
        // Collects every onError code delivered through the callback wrapper.
        List<Integer> errors = new ArrayList<>();
        ((AVEngineCallbackWrapper) context.getAVEngineCallback()).addHandler(new IAVEngineCallback() {
            @Override
            public void onError(int err) {
                errors.add(err);
            }
        });

        VideoService service = new VideoService(app, context, config);
        assertTrue(service.bindService());
        // a 360x640 encode takes the camera's own size when no smaller one is offered
        service.setAllVideoMaxEncodeParams(VideoResolutionConfigType.Resolution_1User_std.getValue(), 15);
        service.prepareLiveMode();
        // Runs anything posted to the main looper, including error callbacks, before the
        // assertions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.videoEngine.mCamera instanceof CameraImpl);
        // No error code reached the handler, so opening the camera at its only size was accepted.
        assertEquals(List.of(), errors);
    }
}
