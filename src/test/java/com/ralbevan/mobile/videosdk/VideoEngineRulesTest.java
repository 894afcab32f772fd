package com.ralbevan.mobile.videosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.util.AppType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import sg.bigo.opensdk.utils.VideoEncoderConfiguration.VideoResolutionConfigType;
import videosdk.core.base.jni.JniProxyHolder;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineRulesTest {
    private Context context;
    private YYVideo video;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        video = new YYVideo(context, AppType.MultiConference, false);
    }

    @Test
    public void remoteViewIsPlacedAndFollowsItsRenderMode() {
        GLSurfaceView view = new GLSurfaceView(context);
        video.setupRemoteView(7L, view, YYVideo.RenderMode.FIT_CENTER.ordinal());
        // the same view with another mode re-lays the users out
        video.setupRemoteView(7L, view, YYVideo.RenderMode.CENTER_CROP.ordinal());
        assertEquals(1, video.mInteractiveUserInfos.size());
        assertEquals(7L, video.mInteractiveUserInfos.get(0).uid);
        assertEquals(YYVideo.RenderMode.CENTER_CROP, video.mInteractiveUserInfos.get(0).renderMode);

        video.setupRemoteView(7L, null, 0);
        assertTrue(video.mInteractiveUserInfos.isEmpty());
    }

    @Test
    public void encoderConfigurationReachesTheEngine() {
        video.setVideoMaxEncodeParams(VideoResolutionConfigType.Resolution_1User_540p.getValue(), 60);
        // the frame rate is capped at 30
        assertArrayEquals(new int[]{VideoResolutionConfigType.Resolution_1User_540p.getValue(), 30},
                (int[]) JniProxyHolder.proxy.setting("encParam"));
        video.setVideoMaxEncodeParams(VideoResolutionConfigType.Resolution_1User_540p.getValue(), 0);
        assertArrayEquals(new int[]{VideoResolutionConfigType.Resolution_1User_540p.getValue(), -1},
                (int[]) JniProxyHolder.proxy.setting("encParam"));

        video.setConfigResolutionType(VideoResolutionConfigType.Resolution_1User_std.getValue(), true);
        assertEquals(VideoResolutionConfigType.Resolution_1User_std.getValue(), JniProxyHolder.proxy.configResolutionType);
        int size = JniProxyHolder.proxy.yyvideo_getConfigResolutionSize(VideoResolutionConfigType.Resolution_1User_std.getValue());
        assertEquals(size >> 16, video.mPreferEncodeWidth);
        assertEquals(size & 0xffff, video.mPreferEncodeHeight);

        // a landscape orientation turns a portrait type into its landscape form and back
        assertEquals(VideoResolutionConfigType.Resolution_1User_std_landscape.getValue(),
                video.getResoultionTypeWidthOrientation(AestronOrientation.ORIENTATION_90,
                        VideoResolutionConfigType.Resolution_1User_std.getValue()));
        assertEquals(VideoResolutionConfigType.Resolution_1User_std.getValue(),
                video.getResoultionTypeWidthOrientation(AestronOrientation.ORIENTATION_0,
                        VideoResolutionConfigType.Resolution_1User_std_landscape.getValue()));
    }

    @Test
    public void watermarkReachesTheEngineWithItsRectangle() throws Exception {
        File png = new File(context.getCacheDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        video.setUid(42L);
        assertEquals(0, video.addWatermark(png.getPath(), 10, 20, 0, 0));
        // a size of 0 takes the bitmap's own size
        // with no users placed, the layout base stands for the view
        assertArrayEquals(new int[]{16, 8, video.mWidthBase, video.mHeightBase, 10, 20, 26, 28, 0},
                JniProxyHolder.proxy.lastWatermark);
        assertEquals(42L, JniProxyHolder.proxy.lastWatermarkUid);

        assertEquals(0, video.removeWaterMark());
        assertEquals(null, JniProxyHolder.proxy.lastWatermark);
        // nothing added any more: a second removal does nothing
        assertEquals(-1, video.removeWaterMark());
    }

    @Test
    public void aPublishingRoleMakesThisSideTheHost() {
        video.setPlayerRole(com.ralbevan.mobile.util.PlayerRole.UserInteractive);
        assertTrue(video.mIsHost);
        video.setPlayerRole(com.ralbevan.mobile.util.PlayerRole.User);
        assertFalse(video.mIsHost);
    }

    @Test
    public void beautyToggleIsKept() {
        video.EnableFaceBeautify(true);
        assertTrue(video.isFaceBeautifyEnabled());
        video.EnableFaceBeautify(false);
        assertFalse(video.isFaceBeautifyEnabled());
    }
}
