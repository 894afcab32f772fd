/*
 * Robolectric tests of the routing step. applyRoute asks the AudioDeviceManager singleton for a
 * play config built from the current device state and YYMedia's settings, then applies the change
 * from the previous config to AudioManager and AudioParams. Each test passes the returned config
 * back in as the next step's old state, so only the difference between steps is applied.
 */
package app.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.AppType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The device monitor's routing decision and how it is applied to Android's AudioManager. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    private Context context;
    private AudioManager audioManager;
    private YYMedia media;
    private AudioDeviceManager adm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        media = new YYMedia(context, AppType.MultiConference);
        // bind must succeed before any test runs; the listener passed to it does nothing.
        assertTrue(media.bind(() -> { }));
        adm = AudioDeviceManager.getInstance();
    }

    @After
    public void tearDown() {
        media.release();
    }

    private AudioConfigState applyRoute(AudioConfigState old) {
        AudioConfigState cur = adm.generatePlayConfig(new AudioConfigState(), false);
        AudioDeviceManager.applyAudioSetting(adm, old, cur);
        return cur;
    }

    @Test
    public void defaultSpeakerRouteGivesWayToWiredHeadsetWithMic() {
        List<Integer> routes = new ArrayList<>();
        media.setAudioRouteChangeListener(routes::add);
        media.setDefaultAudioRoutetoSpeakerphone(true);

        AudioConfigState speaker = applyRoute(new AudioConfigState());
        assertEquals(0, speaker.type);
        assertTrue(audioManager.isSpeakerphoneOn());
        // With nothing plugged in and the default route set to speaker, the config type is 0, the
        // speaker is on and the output route is 1.
        assertEquals(1, AudioParams.inst().audioOutRoute);

        Intent plug = new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1).putExtra("name", "wired");
        context.sendStickyBroadcast(plug);
        // Runs any receiver of the sticky broadcast before the route is recomputed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(media.isUsingHeadSetOrBlueTooth());

        AudioConfigState headset = applyRoute(speaker);
        assertEquals(2, headset.type);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(3, AudioParams.inst().audioOutRoute);
        assertEquals(List.of(3, 0), routes);
    }

    @Test
    public void communicationModeUsesVoiceCallStreamAndSixteenKiloHertzCapture() {
        media.setUseCommunicationMode(true);

        AudioConfigState state = applyRoute(new AudioConfigState());

        assertEquals(AudioManager.STREAM_VOICE_CALL, state.streamType);
        assertEquals(16000, state.recordSampleRate);
        assertEquals(7, state.sourceType);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // AudioDeviceManager.playConfig is static, so the applied stream stays visible to later
        // code until it is changed again.
        assertEquals(AudioManager.STREAM_VOICE_CALL, AudioDeviceManager.playConfig.streamType);

        media.setUseCommunicationMode(false);
        // Passing the communication config as old is what lets the switch back reach
        // AudioManager's mode.
        AudioConfigState music = applyRoute(state);
        assertEquals(AudioManager.STREAM_MUSIC, music.streamType);
        assertEquals(44100, music.recordSampleRate);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }
}
