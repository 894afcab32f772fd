/*
 * Drives IAVEngine through audio, mixing, effect, video and transcoding calls after joining a
 * channel on a local LbsServer. Each test checks where a call lands inside the media and video
 * engines and which IAVEngineCallback events come back. setUp registers a front camera with
 * Robolectric, starts the server, creates the engine pointed at it through TestEnv and joins
 * before every test; tearDown destroys the engine and then closes the server. The callback writes
 * every event as a short string into the shared events list, so tests compare that list with
 * expected strings. runUntil waits for asynchronous results by pumping the main looper while real
 * time passes.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.ralbevan.mobile.mediasdk.JavaMediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.MsMicSeat;
import com.ralbevan.mobile.mediasdk.MsMicSeats;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.mediasdk.YYMediaInterface;
import com.ralbevan.mobile.videosdk.AutoToucherWrapper;
import com.ralbevan.mobile.videosdk.CameraImpl;
import com.ralbevan.mobile.videosdk.YYVideo;
import com.ralbevan.mobile.videosdk.effect.EffectHelloSpi;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import app.audio.AudioEngineWrapper;
import app.audio.VideoService;
import app.audio2.AudioDeviceManager;
import app.audio2.AudioVolumeInfo;
import app.lbs.stub.LbsServer;
import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.rtm.TestEnv;
import videosdk.core.base.jni.JniProxyHolder;

/** The audio, mixing and video calls of IAVEngine, joined to a channel on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagersTest {
    /**
     * The uid this test joins as; seat pushes and volume reports identify the local user by it.
     */
    private static final long ME = 2001L;

    private LbsServer server;
    private IAVEngine engine;
    private AVContext context;
    private long sid;
    /**
     * Filled in arrival order by the engine callback; some tests clear it between steps so that
     * each assertion sees only the events of its own step.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a phone's front camera, its sensor mounted landscape
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Registered as camera id 0; the portrait check in the last test relies on this 270 degree
        // orientation.
        ShadowCamera.addCameraInfo(0, front);
        // Ports 4001 and 4002 are only carried as media and video addresses in the join answers;
        // the server's own port is a free one picked on bind and handed over through env.
        server = new LbsServer(4001, 4002);
        TestEnv env = server.testEnv();
        // Only the callbacks overridden here add to events, so any other callback leaves the list
        // unchanged.
        engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback() {
            @Override
            public void onUserMuteAudio(long uid, boolean muted) {
                events.add("audio " + uid + " " + muted);
            }

            @Override
            public void onUserMuteVideo(long uid, boolean muted) {
                events.add("video " + uid + " " + muted);
            }

            @Override
            public void onAudioMixingStateChanged(int state, int errCode) {
                events.add("mixing " + state);
            }

            @Override
            public void onAudioEffectStateChange(int soundId, int state, int errCode) {
                events.add("effect " + soundId + " " + state);
            }

            @Override
            public void onAudioVolumeIndication(AudioVolumeInfo[] infos, int totalVolume) {
                // Only infos[0] is recorded, so the expected strings in the effect test name one
                // uid and its volume, followed by the total.
                events.add("volume " + infos[0].uid + " " + infos[0].volume + " " + totalVolume);
            }

            @Override
            public void onFaceNumGot(int faceNum) {
                events.add("faces " + faceNum);
            }

            @Override
            public void onTranscodingUpdated() {
                events.add("transcoding");
            }
        }, env);
        // The context gives tests direct access to the audio and video services and the media SDK
        // state; the cast holds only while IAVEngine.create returns an AVEngineProxy.
        context = ((AVEngineProxy) engine).getAVContext();
        // Every test starts joined; this sets sid, which pushSeats stamps on each mic list.
        join();
    }

    @After
    public void tearDown() throws Exception {
        engine.destroy();
        // Closing also removes this server from LbsServer's static map by sid, so a later test
        // cannot reach it through holding().
        server.close();
    }

    private void join() throws InterruptedException {
        // A one-element array lets the anonymous callback write the result: 0 means no answer yet,
        // -1 a failure, anything else the sid.
        long[] joined = new long[1];
        engine.joinChannel("media-room", "token-1", ME, "", new JoinChannelCallback() {
            @Override
            public void onSuccess(ChannelInfo channelInfo) {
                joined[0] = channelInfo.sid;
            }

            @Override
            public void onFailed(int resCode) {
                joined[0] = -1;
            }

            @Override
            public void onTokenVerifyError(String channelName) {
                joined[0] = -1;
            }
        });
        // If no callback fires within 5 s, joined[0] stays 0 and the assertion below fails with
        // "join failed".
        runUntil(() -> joined[0] != 0);
        sid = joined[0];
        assertTrue("join failed", sid > 0);
    }

    /** Runs the main looper along real time until {@code done} or 5 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper for 10 ms of virtual time and sleeps 10 ms of real time
        // so background threads also progress. After 500 passes it returns without failing, and
        // the caller's own assertion reports the timeout.
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private YYMedia media() {
        // Reaches the YYMedia behind the audio service; this holds only while the service is an
        // AudioEngineWrapper.
        return ((AudioEngineWrapper) context.getAudioService()).engine.media;
    }

    private YYMediaInterface mediaInterface() {
        // Reads the private mMediaInterface field by reflection, because the tests check micMuted,
        // volLevel and karaokeFile on it.
        return ReflectionHelpers.getField(media(), "mMediaInterface");
    }

    private YYVideo video() {
        return ((VideoService) context.getVideoService()).videoEngine;
    }

    /** What the media server pushes: the mic seats of the channel, with their mute flags. */
    private void pushSeats(long version, MsMicSeat... seats) {
        // Calls micSeatChangeListener on the shared JavaMediaCrossPlatformApi instance directly,
        // as if the list had come over the network. It then idles the main looper so callbacks
        // posted from it run before the caller asserts.
        JavaMediaCrossPlatformApi.INSTANCE.micSeatChangeListener.onMicSeatsUpdate(
                new MsMicSeats(sid, version, new ArrayList<>(Arrays.asList(seats))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MsMicSeat seat(long uid, int micNum, boolean videoMuted, boolean audioMuted) {
        // The last two arguments are always 0 and empty here; only uid, seat number and the two
        // mute flags vary.
        return new MsMicSeat(uid, micNum, videoMuted, audioMuted, 0, "");
    }

    @Test
    public void audioCallsReachTheMediaEngineAndTheServersMuteComesBack() throws Exception {
        engine.muteLocalAudioStream(true);
        engine.adjustRecordingSignalVolume(80);
        engine.adjustPlaybackSignalVolume(60);

        assertTrue(mediaInterface().micMuted);
        // Recording volume is read back from YYMedia and playback volume from the interface's
        // volLevel, so the two calls end in different objects.
        assertEquals(80, media().getMicVolume());
        assertEquals(60, mediaInterface().volLevel);
        // kept for the role changes, which apply it again
        assertTrue(context.getMediaSdkState().localAudioMuted);

        // The local user's own muted seat raises no event and only 3001's appears, so the callback
        // reports remote users alone.
        pushSeats(100, seat(ME, 0, false, true), seat(3001L, 1, false, true));
        assertEquals(Arrays.asList("audio 3001 true"), events);
    }

    @Test
    public void volumesAreHeldBetween0And200() {
        // Out-of-range values are expected to be clamped, not rejected: 500 gives 200, -20 gives
        // 0, and 201 on playback gives 200.
        engine.adjustRecordingSignalVolume(500);
        assertEquals(200, media().getMicVolume());
        engine.adjustRecordingSignalVolume(-20);
        assertEquals(0, media().getMicVolume());
        engine.adjustPlaybackSignalVolume(201);
        assertEquals(200, mediaInterface().volLevel);
    }

    @Test
    public void muteMapFiresOnlyForTheUsersWhoseStateChanged() throws Exception {
        // 3001's unmuted seat raises nothing, while 3002's muted seat does.
        pushSeats(100, seat(3001L, 1, false, false), seat(3002L, 2, false, true));
        assertEquals(Arrays.asList("audio 3002 true"), events);

        events.clear();
        pushSeats(101, seat(3001L, 1, false, true), seat(3002L, 2, false, true));
        assertEquals(Arrays.asList("audio 3001 true"), events);

        events.clear();
        // Two changes arrive in one push, 3002 unmuting audio and 3001 muting video; the expected
        // order lists the audio event before the video one.
        pushSeats(102, seat(3001L, 1, true, true), seat(3002L, 2, false, false));
        assertEquals(Arrays.asList("audio 3002 false", "video 3001 true"), events);

        // an outdated push changes nothing
        events.clear();
        // Version 101 is below the 102 already applied, so this list is ignored even though it
        // would unmute 3001.
        pushSeats(101, seat(3001L, 1, false, false));
        assertEquals(new ArrayList<String>(), events);

        // after leaving, a new join reports the state afresh
        engine.leaveChannel();
        // Waits until the server has taken ME out of the channel, so that the join below adds the
        // user anew.
        runUntil(() -> !server.members(sid).contains(ME));
        join();
        // 3001 is muted just as before leaving, yet the event comes again: the test expects the
        // remembered per-user state to start over with the new join.
        pushSeats(200, seat(3001L, 1, false, true));
        assertEquals(Arrays.asList("audio 3001 true"), events);
    }

    @Test
    public void mixingPlaysTheFileOnTheEngineAndReportsItsStates() throws Exception {
        // An empty temporary file is enough, since only the path handed to the media interface and
        // the reported states are checked.
        File song = File.createTempFile("song", ".mp3");
        engine.startAudioMixing(song.getPath(), false, false, 2);
        // The test expects state 710 after start and 713 after stop; it waits for the first before
        // reading karaokeFile.
        runUntil(() -> events.contains("mixing 710"));
        assertEquals(song.getPath(), mediaInterface().karaokeFile);

        engine.stopAudioMixing();
        // Any second event ends the wait; the list must then hold exactly the two states, in
        // order.
        runUntil(() -> events.size() > 1);
        assertEquals(Arrays.asList("mixing 710", "mixing 713"), events);
    }

    @Test
    public void thePlayerKeepsItsTrackUntilTheCallModeChangesTheStream() throws Exception {
        // A concurrent set, because the listener may be called off the test thread while the test
        // reads the set.
        Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.OnAudioDataWrittenListener written = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(written);
        try {
            engine.setAudioCallMode(false);
            // Non-call mode is expected to set AudioDeviceManager.playConfig to STREAM_MUSIC, and
            // the wait also needs at least one track to have written data.
            runUntil(() -> AudioDeviceManager.playConfig.streamType == AudioManager.STREAM_MUSIC && !tracks.isEmpty());
            Thread.sleep(100);
            // The 100 ms pause lets writes already under way finish. Clearing and then waiting 300
            // ms shows that steady playback writes through a single AudioTrack.
            tracks.clear();
            Thread.sleep(300);
            assertEquals(1, tracks.size());

            // Call mode changes the stream, so the player is expected to open exactly one new
            // track, giving two distinct tracks in total.
            engine.setAudioCallMode(true);
            runUntil(() -> tracks.size() > 1);
            Thread.sleep(300);
            assertEquals(2, tracks.size());
        } finally {
            // The listener is registered statically on ShadowAudioTrack, so it is removed even
            // when an assertion fails; otherwise it would stay active for later tests.
            ShadowAudioTrack.removeAudioDataListener(written);
        }
    }

    @Test
    public void effectStateNamesTheSoundAndVolumeIndicationFollowsTheCustomFrames() throws Exception {
        // Sound id 31 tags both the state event and the position queries below.
        engine.playEffect(31, File.createTempFile("click", ".wav").getPath(), 0, 1, 0, 1, true, false);
        runUntil(() -> events.contains("effect 31 710"));
        assertEquals(Arrays.asList("effect 31 710"), events);
        // the position follows the play time and holds while paused
        int started = engine.getCurrentEffectFilePlayPosition(31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The position moves with the looper's virtual clock: 300 ms of idling adds exactly 300.
        assertEquals(started + 300, engine.getCurrentEffectFilePlayPosition(31));
        engine.pauseEffect(31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After pauseEffect, another 300 ms must leave the position unchanged.
        assertEquals(started + 300, engine.getCurrentEffectFilePlayPosition(31));

        // At 16 kHz mono, each 320-byte buffer is 160 samples of 16 bits, which is 10 ms of audio.
        engine.setCustomAudioCapture(true, 16000, 1);
        engine.enableAudioVolumeIndication(100, 3);
        ByteBuffer loud = ByteBuffer.allocateDirect(320).order(ByteOrder.LITTLE_ENDIAN);
        while (loud.hasRemaining()) {
            // Every sample is 16384, half of the 16-bit full scale; the test expects this to
            // report volume 127 for both the user and the total.
            loud.putShort((short) 16384);
        }
        loud.flip();
        engine.sendCustomAudioCapturePcmData(loud, 320, 0);
        String loudReport = "volume " + ME + " 127 127";
        runUntil(() -> events.contains(loudReport));
        // A freshly allocated direct buffer is zeroed, so it is silence; its 0 0 report must
        // arrive after the loud one.
        engine.sendCustomAudioCapturePcmData(ByteBuffer.allocateDirect(320), 320, 20);
        String silentReport = "volume " + ME + " 0 0";
        runUntil(() -> events.lastIndexOf(silentReport) > events.indexOf(loudReport));
        // indexOf(loudReport) > 0 also requires an earlier event, the effect state, to sit ahead
        // of the loud report.
        assertTrue(events.toString(),
                events.indexOf(loudReport) > 0 && events.lastIndexOf(silentReport) > events.indexOf(loudReport));
    }

    @Test
    public void canvasesInTheRendererViewBecomeSeatsAndTheFaceCountComesBack() throws Exception {
        BigoRendererView view = new BigoRendererView(RuntimeEnvironment.getApplication());
        RendererCanvas mine = new RendererCanvas(RuntimeEnvironment.getApplication());
        RendererCanvas theirs = new RendererCanvas(RuntimeEnvironment.getApplication());
        view.addView(mine, new RelativeLayout.LayoutParams(360, 640));
        view.addView(theirs, new RelativeLayout.LayoutParams(180, 320));
        view.measure(720, 1280);
        view.layout(0, 0, 720, 1280);
        // The second canvas is laid out by hand at 400,100 with its 180x320 size, apart from where
        // the view's own layout put it.
        theirs.layout(400, 100, 580, 420);

        engine.attachRendererView(view);
        engine.setupLocalVideo(new VideoCanvas(mine, 1, ME));
        engine.setupRemoteVideo(new VideoCanvas(theirs, 0, 3001L));

        // interactiveUids is read from the settings recorded on JniProxyHolder.proxy; the expected
        // array lists the local uid before the remote one.
        assertArrayEquals(new long[] {ME, 3001L}, (long[]) JniProxyHolder.proxy.settings.get("interactiveUids"));

        engine.getFaceNum();
        // getFaceNum leaves its result callback on the video engine, and the test fires that
        // callback with 2 itself.
        assertNotNull(video().getFaceNumResultCB);
        video().getFaceNumResultCB.onEvent(2);
        runUntil(() -> events.contains("faces 2"));
        assertEquals(Arrays.asList("faces 2"), events);
    }

    @Test
    public void transcodingWithNoUsersSendsAnEmptyUserList() throws Exception {
        // A LiveTranscoding with no users is accepted with result 0, and onTranscodingUpdated
        // still fires.
        assertEquals(0, engine.setLiveTranscoding(new LiveTranscoding()));
        runUntil(() -> events.contains("transcoding"));

        com.ralbevan.mobile.mediasdk.LiveTranscoding sent = JavaMediaCrossPlatformApi.INSTANCE.liveTranscoding;
        // An empty user list is sent as an empty string, and the default width is 720.
        assertEquals("", sent.getTranscodingUsers());
        assertEquals(720, sent.getWidth());
        assertEquals(Arrays.asList("transcoding"), events);
    }

    @Test
    public void frontCameraCapturesPortraitWithBeautyAndFaceEffectsReachTheEffectRenderer() throws Exception {
        List<int[]> captured = new ArrayList<>();
        // Registered beside the callback from setUp; only this one records frame sizes.
        engine.addCallback(new IAVEngineCallback() {
            @Override
            public void onCaptureVideoFrame(byte[] data, int width, int height, int type, int rotation, int mirror, long ts) {
                captured.add(new int[] {width, height});
            }
        });
        engine.setClientRole(AVEngineConstant.ClientRole.ROLE_BROADCAST);
        engine.setupLocalView(new BigoVideoCanvas(new GLSurfaceView(RuntimeEnvironment.getApplication()),
                AVEngineConstant.RenderMode.CENTER_CROP, ME));
        engine.startPreview();
        // The camera opens asynchronously, so the test waits for the private mCamera field before
        // reaching its Camera.
        runUntil(() -> ReflectionHelpers.getField(video(), "mCamera") != null);
        Camera camera = ((CameraImpl) ReflectionHelpers.getField(video(), "mCamera")).camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 4:2:0 YUV buffer holds width times height bytes of luma plus half that again for
        // chroma; a 640x480 preview, for example, needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 100);
        shadowOf(camera).invokePreviewCallback(frame);
        runUntil(() -> !captured.isEmpty());
        // the landscape sensor frame is turned upright
        assertArrayEquals(new int[] {size.height, size.width}, captured.get(0));

        engine.enableBeautyMode(true);
        engine.setBeautifySmoothSkin(55);
        shadowOf(camera).invokePreviewCallback(frame);
        // Smooth-skin level 55 is expected to reach AutoToucherWrapper as -55 once another frame
        // passes through with beauty mode on.
        runUntil(() -> AutoToucherWrapper.touchedStrength == -55);
        assertEquals(-55, AutoToucherWrapper.touchedStrength);

        engine.enableVenusEngine("certificate");
        engine.setBeautifyThinFace(20);
        engine.setBeautifyBigEye(30);
        engine.setSticker("/sdcard/stickers/cat");
        // EffectHelloSpi is reached through two private fields: mEffectRender on the video engine,
        // then mEffectHelloSpi on that.
        EffectHelloSpi venus = ReflectionHelpers.getField(ReflectionHelpers.getField(video(), "mEffectRender"), "mEffectHelloSpi");
        // Thin face 20 is expected in faceliftLevel, big eye 30 in faceliftAlpha, and the sticker
        // path in materialDir.
        assertEquals(20, venus.faceliftLevel);
        assertEquals(30, venus.faceliftAlpha);
        assertEquals("/sdcard/stickers/cat", venus.materialDir);
    }
}
