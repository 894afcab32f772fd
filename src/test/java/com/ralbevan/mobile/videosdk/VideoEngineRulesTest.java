/*
 * Drives VideoService and checks what it sets on its YYVideo and what JniProxyHolder.proxy
 * records. setUp builds a fresh ChannelConfig and a VideoService over the module holder from
 * VideoServicePreviewTest.context. It keeps service.videoEngine so each test can read the fields
 * the service's calls changed. Each test calls the service first and only then inspects YYVideo or
 * the proxy, so the checks read the state left by the last call.
 */
package com.ralbevan.mobile.videosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.audio.ChannelConfig;
import app.audio.VideoService;
import sg.bigo.opensdk.api.struct.WatermarkOptions;
import sg.bigo.opensdk.utils.VideoEncoderConfiguration.VideoResolutionConfigType;
import videosdk.core.base.jni.JniProxyHolder;

/** What the video service is handed reaches YYVideo and the engine with the values given. */
@RunWith(RobolectricTestRunner.class)
public class VideoEngineRulesTest {
    private Application app;
    private VideoService service;
    private YYVideo video;
    private ChannelConfig config;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = new ChannelConfig();
        service = new VideoService(app, VideoServicePreviewTest.context(app, config), config);
        video = service.videoEngine;
    }

    @Test
    public void remoteViewIsPlacedAndFollowsItsRenderMode() {
        GLSurfaceView view = new GLSurfaceView(app);
        // Render modes are passed as RenderMode ordinals, matching the service's int parameter.
        service.setupRemoteView(7L, view, YYVideo.RenderMode.FIT_CENTER.ordinal());
        // the same view with another mode lays the users out again
        service.setupRemoteView(7L, view, YYVideo.RenderMode.CENTER_CROP.ordinal());
        // Placing the same uid twice leaves one entry, holding the mode of the second call.
        assertEquals(1, video.mInteractiveUserInfos.size());
        assertEquals(7L, video.mInteractiveUserInfos.get(0).uid);
        assertEquals(YYVideo.RenderMode.CENTER_CROP, video.mInteractiveUserInfos.get(0).renderMode);

        // A null view for uid 7 removes its entry from the layout.
        service.setupRemoteView(7L, null, 0);
        assertTrue(video.mInteractiveUserInfos.isEmpty());
    }

    @Test
    public void encoderConfigurationIsKeptInRangeAndReachesTheEngine() {
        int std = VideoResolutionConfigType.Resolution_1User_std.getValue();
        service.setAllVideoMaxEncodeParams(std, 60);
        // the frame rate is capped at 30; the type's size becomes the preferred encode size
        assertArrayEquals(new int[]{std, 30}, (int[]) JniProxyHolder.proxy.setting("encParam"));
        assertEquals(std, JniProxyHolder.proxy.configResolutionType);
        // The size comes back packed, with the width in the high 16 bits and the height in the low
        // 16. For example, 640 by 360 would be (640 << 16) | 360, split again by the shift and
        // mask below.
        int size = JniProxyHolder.proxy.yyvideo_getConfigResolutionSize(std);
        assertEquals(size >> 16, video.mPreferEncodeWidth);
        assertEquals(size & 0xffff, video.mPreferEncodeHeight);

        // a type past the last one falls back to the service's default
        service.setAllVideoMaxEncodeParams(VideoResolutionConfigType.Resolution_num.getValue(), 0);
        // Besides the default resolution, a frame rate of 0 reaches the engine as -1.
        assertArrayEquals(new int[]{service.getDefaultResolution(), -1}, (int[]) JniProxyHolder.proxy.setting("encParam"));

        // a landscape orientation turns a portrait type into its landscape form and back
        assertEquals(VideoResolutionConfigType.Resolution_1User_std_landscape.getValue(),
                video.getResoultionTypeWidthOrientation(AestronOrientation.ORIENTATION_90, std));
        // The mapping works both ways: ORIENTATION_0 turns the landscape type back into the
        // portrait one.
        assertEquals(std, video.getResoultionTypeWidthOrientation(AestronOrientation.ORIENTATION_0,
                VideoResolutionConfigType.Resolution_1User_std_landscape.getValue()));
    }

    @Test
    public void watermarkReachesTheEngineWithItsRectangle() throws Exception {
        // A real 16 × 8 PNG in the cache dir gives the watermark a file whose bitmap size the
        // service can read.
        File png = new File(app.getCacheDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The uid set here is the one the engine is told the watermark belongs to.
        video.setUid(42L);
        assertEquals(0, service.updateWatermark(new WatermarkOptions(png.getPath(), 10, 20, 0, 0)));
        // a size of 0 takes the bitmap's own; with no users placed, the layout base stands for the view
        assertArrayEquals(new int[]{16, 8, video.mWidthBase, video.mHeightBase, 10, 20, 26, 28, 0},
                JniProxyHolder.proxy.lastWatermark);
        assertEquals(42L, JniProxyHolder.proxy.lastWatermarkUid);

        // Removing answers 0 while a watermark is in place and clears what the engine holds.
        assertEquals(0, service.updateWatermark(null));
        assertNull(JniProxyHolder.proxy.lastWatermark);
        // nothing added any more: a second removal does nothing
        assertEquals(-1, service.updateWatermark(null));
    }

    @Test
    public void aPublishingRoleMakesThisSideTheHost() {
        // Capture is switched off in the shared config before the service is bound.
        config.captureEnabled = false;
        service.bindService();
        // Role 1 makes this side the host, and role 2 clears it again.
        service.setClientRole(1);
        assertTrue(video.mIsHost);
        service.setClientRole(2);
        assertFalse(video.mIsHost);
    }

    @Test
    public void beautyToggleReachesTheEngine() {
        // The toggle is read back from YYVideo's own face-beautify flag.
        service.enableBeautyMode(true);
        assertTrue(video.isFaceBeautifyEnabled());
        service.enableBeautyMode(false);
        assertFalse(video.isFaceBeautifyEnabled());
    }
}
