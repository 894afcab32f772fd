/*
 * Robolectric tests of AudioEngineWrapper wired to an IAVContext built by answer. Every interface
 * call on that context is logged in apiCalls and answered by type, so a test can check both the
 * media engine's state and which API-layer methods the audio service called. setUp binds the
 * service with a ChannelConfig for uid 1001 in sid 77. tearDown then leaves the channel,
 * unprepares and releases the media engine, in that order. JavaMediaCrossPlatformApi.INSTANCE and
 * AudioDeviceManager are singletons that outlive each test, so each test reads back only values it
 * just set.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralbevan.mobile.mediasdk.JavaMediaCrossPlatformApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.audio2.AudioDeviceManager;
import app.lbs.link2.ChannelInfo3;
import app.rtm.proto.JoinChannelRes;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import sg.bigo.opensdk.rtm.IpInfo;

/** The audio service as the API layer drives it: AudioEngineWrapper over AudioServiceImpl. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineWrapperTest {
    private Context context;
    private AudioManager audioManager;
    private ChannelConfig config;
    private AudioEngineWrapper audio;
    /** The calls the audio service made on the API layer's managers, as "Type.method". */
    private final List<String> apiCalls = Collections.synchronizedList(new ArrayList<>());
    private AVEngineCallbackWrapper callbacks;

    /**
     * The API layer's context as the audio service sees it: its managers are recording
     * stand-ins, the engine callbacks the real wrapper (with no app callback added).
     */
    private Object answer(Class<?> type) throws Exception {
        if (type == ChannelConfig.class) {
            return config;
        }
        if (type == Context.class) {
            return context;
        }
        // Any interface, including one returned by an earlier call, becomes a new recording proxy.
        // A chain therefore logs each hop, e.g. "IAVContext.getX" and then "X.y", where X is
        // getX's declared return type.
        if (type.isInterface()) {
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                apiCalls.add(type.getSimpleName() + "." + method.getName());
                return answer(method.getReturnType());
            });
        }
        // Checked before the general primitive case, because a proxied boolean method can't return
        // the Integer 0 given below.
        if (type == boolean.class) {
            return false;
        }
        if (type.isPrimitive()) {
            // void methods get null; other primitives get Integer 0.
            return type == void.class ? null : 0;
        }
        if (type == AppConfig.class) {
            return new AppConfig();
        }
        if (type == AVEngineCallbackWrapper.class) {
            return callbacks;
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        config = new ChannelConfig();
        config.uid = 1001;
        config.sid = 77;
        config.channelName = "room";
        // A real wrapper over a real AVContext, so engine callbacks go through its main-looper
        // dispatch instead of being logged in apiCalls.
        callbacks = new AVEngineCallbackWrapper(new AVContext(context, new DeveloperInfo("test"), config),
                Looper.getMainLooper());
        audio = new AudioEngineWrapper(context, (IAVContext) answer(IAVContext.class), config);
        assertTrue(audio.bindService());
    }

    @After
    public void tearDown() {
        audio.leaveChannel();
        audio.unprepare();
        audio.engine.media.release();
    }

    private static ChannelInfo3 joinInfo() {
        JoinChannelRes res = new JoinChannelRes();
        res.uid = 1001;
        res.sid = 77;
        IpInfo server = new IpInfo();
        server.ip = 0x0100007f;
        res.mediaProxyInfos.add(server);
        // A join response whose uid, sid and channel name match the config, with one media server
        // entry.
        return new ChannelInfo3(77, 1001, "room", res, new byte[] {1, 2}, 30);
    }

    @Test
    public void startChannelConnectsAndTellsTheStateListener() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        // Counts down only on a successful state; a failure report leaves the latch at 1, and the
        // await below then times out.
        audio.addConnectStateListener(ok -> {
            if (ok) {
                connected.countDown();
            }
        });
        audio.prepare();

        assertTrue(audio.startChannel(joinInfo()));

        // Connecting completes off the test thread, so the state is checked only after the
        // listener has fired or 5 s have passed.
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        assertEquals(2, audio.getConnectState());
        assertTrue(audio.isInChannel());
        assertEquals("room", JavaMediaCrossPlatformApi.INSTANCE.channelName);
        // Proves that the audio service told the API layer's channel manager, through the
        // recording proxy, that the connection state changed.
        assertTrue(apiCalls.contains("IChannelManagerEx.onConnectionStateChanged"));
    }

    @Test
    public void muteAndVolumesAreClampedAndReachTheMediaEngine() {
        audio.muteLocalAudioStream(true);
        assertTrue(AudioDeviceManager.getInstance().micMuted);
        audio.muteLocalAudioStream(false);
        assertFalse(AudioDeviceManager.getInstance().micMuted);

        // 250 is cut to 200 and -5 is raised to 0, so the accepted range is 0 to 200; 80 lies
        // inside and passes unchanged.
        audio.adjustRecordingSignalVolume(250);
        assertEquals(200, audio.engine.media.getMicVolume());
        audio.adjustRecordingSignalVolume(-5);
        assertEquals(0, audio.engine.media.getMicVolume());
        audio.adjustRecordingSignalVolume(80);
        assertEquals(80, audio.engine.media.getMicVolume());
    }

    @Test
    public void speakerphoneReachesAudioManagerUnlessAHeadsetIsPlugged() {
        audio.setEnableSpeakerphone(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audio.isSpeakerphoneEnabled());

        // A sticky broadcast also reaches receivers registered later; idling the main looper runs
        // the receiver before the next call.
        context.sendStickyBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();

        // With the headset in, turning the speaker off is recorded by the wrapper but not applied:
        // AudioManager still reports the speaker on.
        audio.setEnableSpeakerphone(false);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(audio.isSpeakerphoneEnabled());
    }

    @Test
    public void voiceChangerReachesMediaCrossPlatformApi() {
        assertEquals(0, audio.setLocalVoiceChanger(3));
        assertEquals(3, JavaMediaCrossPlatformApi.INSTANCE.voiceChanger);
        assertEquals(0, audio.setLocalVoicePitch(1.5));
        // A delta of 0.0 demands the exact double across the engine boundary.
        assertEquals(1.5, JavaMediaCrossPlatformApi.INSTANCE.voicePitch, 0.0);
    }
}
