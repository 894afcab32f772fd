/*
 * Runs the local camera path end to end under Robolectric. A front camera is registered with the
 * shadow, and a broadcaster's VideoService is bound and given a local view with beauty on.
 * prepareLiveMode then opens Camera1, and a frame pushed through the shadow camera's preview
 * callback must raise the JNI proxy's encoded-frame count. context() is also used by
 * VideoEngineRulesTest to build services without the engine factory.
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

import java.lang.reflect.Proxy;

import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.impl.ClientConfig;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import videosdk.core.base.jni.JniProxyHolder;

@RunWith(RobolectricTestRunner.class)
public class VideoServicePreviewTest {

    /** The real module holder, with the client configuration and callback the factory would give it. */
    static IAVContext context(Application app, ChannelConfig config) {
        AVContext base = new AVContext(app, new DeveloperInfo("app-1"), config);
        ClientConfig clientConfig = new ClientConfig(base, app);
        AVEngineCallbackWrapper callback = new AVEngineCallbackWrapper(base, Looper.getMainLooper());
        // Only two methods are answered by the proxy itself. Every other IAVContext call is
        // forwarded to the same AVContext by reflection, so all callers share its state.
        return (IAVContext) Proxy.newProxyInstance(IAVContext.class.getClassLoader(), new Class<?>[]{IAVContext.class},
                (proxy, method, args) -> method.getName().equals("getClientConfig") ? clientConfig
                        : method.getName().equals("getAVEngineCallback") ? callback : method.invoke(base, args));
    }

    @Test
    public void localPreviewOpensTheCameraAndItsFramesReachTheEncoder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // ShadowCamera knows of no cameras until one is added, so camera 0 is registered as
        // front-facing.
        ShadowCamera.addCameraInfo(0, info);
        ChannelConfig config = new ChannelConfig();
        config.clientRole = AVEngineConstant.ClientRole.ROLE_BROADCAST;

        VideoService service = new VideoService(app, context(app, config), config);
        // Binding must succeed before the view, beauty and live mode are set up.
        assertTrue(service.bindService());
        service.setupLocalView(1L, new GLSurfaceView(app), 1);
        service.enableBeautyMode(true);
        service.setBeautifyStrength(40);
        // a broadcaster's live mode selects Camera1 and starts capture
        service.prepareLiveMode();

        // The engine's camera must be the CameraImpl wrapper, whose camera field is the
        // android.hardware.Camera the shadow drives.
        assertTrue(service.videoEngine.mCamera instanceof CameraImpl);
        Camera camera = ((CameraImpl) service.videoEngine.mCamera).camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int before = JniProxyHolder.proxy.encodedFrames;
        // A 4:2:0 frame holds width × height luma bytes plus half as many chroma bytes, so 640 ×
        // 480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 100);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        // The encoded count is polled for up to 200 × 10 ms until it moves past its earlier value.
        for (int i = 0; i < 200 && JniProxyHolder.proxy.encodedFrames == before; i++) {
            Thread.sleep(10);
        }

        assertTrue(JniProxyHolder.proxy.encodedFrames > before);
        assertNotNull(JniProxyHolder.proxy.lastEncodedFrame);
        // beauty on: the frame was smoothed with the strength given (kept as a negative level)
        assertEquals(-40, AutoToucherWrapper.touchedStrength);

        service.stopPreview();
        // Stopping the preview leaves the engine with no camera.
        assertNull(service.videoEngine.mCamera);
    }
}
