package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.mediasdk.YYMediaInterface;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.audio.AudioEngineWrapper;
import app.lbs.stub.LbsServer;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.rtm.TestEnv;

/** The audio and mixing calls of IAVEngine on the stand-in media engine. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagersTest {
    private LbsServer server;
    private IAVEngine engine;
    private AVContext context;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LbsServer(4001, 4002);
        int port = server.port();
        TestEnv env = new TestEnv() {
            public boolean isTestEnv() { return true; }
            public boolean isTestMode() { return true; }
            public String getTestLbsIp() { return "127.0.0.1"; }
            public int getTestLbsPort() { return port; }
            public int getLbsEnv() { return 0; }
        };
        engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback() {
            @Override
            public void onAudioMixingStateChanged(int state, int errCode) {
                events.add("mixing " + state);
            }
        }, env);
        context = ReflectionHelpers.getField(engine, "mAVContext");
        // a call mode set before joining binds the media engine
        engine.setAudioCallMode(false);
    }

    @After
    public void tearDown() throws Exception {
        engine.destroy();
        server.close();
    }

    /** Runs the main looper along real time until {@code done} or 5 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private YYMedia media() {
        return ((AudioEngineWrapper) context.getAudioService()).engine.media;
    }

    private YYMediaInterface mediaInterface() {
        return ReflectionHelpers.getField(media(), "mMediaInterface");
    }

    @Test
    public void volumesAreHeldBetween0And200() {
        engine.adjustRecordingSignalVolume(500);
        assertEquals(200, media().getMicVolume());
        engine.adjustRecordingSignalVolume(-20);
        assertEquals(0, media().getMicVolume());
        engine.adjustPlaybackSignalVolume(201);
        assertEquals(200, mediaInterface().volLevel);
    }

    @Test
    public void mixingPlaysTheFileOnTheEngineAndReportsItsStates() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        engine.startAudioMixing(song.getPath(), false, false, 2);
        runUntil(() -> events.contains("mixing 710"));
        assertEquals(song.getPath(), mediaInterface().karaokeFile);

        engine.stopAudioMixing();
        runUntil(() -> events.size() > 1);
        assertEquals(Arrays.asList("mixing 710", "mixing 713"), events);
    }

}
