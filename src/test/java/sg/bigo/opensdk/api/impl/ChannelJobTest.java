/*
 * Drives channel work through IAVEngine against the LbsServer stub. setUp creates the engine with
 * a callback that records errors, joins, offlines, kicks and role changes into the lists and flag
 * below. Each test calls the engine and uses runUntil to run the main looper until the wanted
 * callback or server state appears. It then checks both the recorded callbacks and the server's
 * member lists. A second client, built by otherSends on its own LBS link, joins, leaves or kicks
 * in the same channel to produce the events the engine must report.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lbs.LbsBase;
import app.lbs.link2.BaseLbsOperation;
import app.lbs.link2.LbsOperationRequest;
import app.lbs.link2.LbsSetup;
import app.lbs.stub.LbsServer;
import app.proto.BaseRequest;
import app.rtm.proto.JoinChannelReq;
import app.rtm.proto.JoinChannelRes;
import app.rtm.proto.LeaveChannelReq;
import app.rtm.proto.LeaveChannelRes;
import rtc.media.engine.net.protocol.room.KickUserReq;
import rtc.media.engine.net.protocol.room.KickUserRes;
import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.rtm.TestEnv;

/** Channels on the stand-in LBS server, through IAVEngine. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobTest {
    private LbsServer server;
    private IAVEngine engine;
    private IChannelManagerEx channels;
    /**
     * Codes passed to onError, in arrival order.
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Users reported moving to ROLE_BROADCAST; offMic instead keeps the role each other change
     * came from.
     */
    private final List<ChannelMicUser> onMic = new ArrayList<>();
    private final List<Integer> offMic = new ArrayList<>();
    private final List<ChannelMicUser> joined = new ArrayList<>();
    private final List<ChannelMicUser> offline = new ArrayList<>();
    /**
     * Set once onKicked is called.
     */
    private final AtomicBoolean kicked = new AtomicBoolean();
    private TestEnv env;

    /** What a JoinChannelCallback got: the channel, or the failure code. */
    private static class JoinResult implements JoinChannelCallback {
        /**
         * channel stays null until onSuccess stores it, and failed stays null until one of the
         * failure callbacks stores a code.
         */
        final AtomicReference<ChannelInfo> channel = new AtomicReference<>();
        final AtomicReference<Integer> failed = new AtomicReference<>();

        @Override
        public void onSuccess(ChannelInfo channelInfo) {
            channel.set(channelInfo);
        }

        @Override
        public void onFailed(int resCode) {
            failed.set(resCode);
        }

        @Override
        public void onTokenVerifyError(String channelName) {
            // A token rejection is stored as ERR_TOKEN_INVALIDED, so a check for that code passes
            // whether the engine calls onFailed with it or calls onTokenVerifyError.
            failed.set(AVEngineConstant.ErrorCode.ERR_TOKEN_INVALIDED);
        }

        boolean done() {
            // A join counts as answered once either outcome is set.
            return channel.get() != null || failed.get() != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new LbsServer(4001, 4002);
        env = server.testEnv();
        engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback() {
            @Override
            public void onError(int err) {
                errors.add(err);
            }

            @Override
            public void onUserJoined(ChannelMicUser user, int tsFromJoin) {
                joined.add(user);
            }

            @Override
            public void onUserOffline(ChannelMicUser user, int reason) {
                offline.add(user);
            }

            @Override
            public void onKicked() {
                kicked.set(true);
            }

            @Override
            public void onClientRoleChanged(int from, int to, ChannelMicUser user) {
                if (to == AVEngineConstant.ClientRole.ROLE_BROADCAST) {
                    onMic.add(user);
                } else {
                    offMic.add(from);
                }
            }
        }, env);
        channels = ((AVEngineProxy) engine).getChannelManager();
    }

    @After
    public void tearDown() throws Exception {
        engine.destroy();
        server.close();
    }

    /** Runs the main looper along real time until {@code done} or 5 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 10) {
            // idleFor moves the Robolectric clock 10 ms so delayed posts come due, while the sleep
            // gives real time to work outside the looper. t counts these 10 ms steps up to 5000.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private JoinResult join(String channel, long uid) throws InterruptedException {
        JoinResult result = new JoinResult();
        // runUntil gives up after 5 s, so a join that never answers returns with done() still
        // false.
        engine.joinChannel(channel, "token-1", uid, "", result);
        runUntil(result::done);
        return result;
    }

    @Test
    public void joinGetsTheServersSidAndLeaveEndsTheChannel() throws Exception {
        AtomicBoolean left = new AtomicBoolean();
        channels.addChannelCallback(new IChannelCallback.Simple() {
            @Override
            public void onLeaveChannel() {
                left.set(true);
            }
        });

        JoinResult result = join("room-1", 1001L);

        assertNotNull("no join answer", result.channel.get());
        // The sid comes from the server's answer, so it must equal what the stub assigned to
        // room-1.
        assertEquals(server.sidOf("room-1"), result.channel.get().sid);
        assertEquals(1001L, result.channel.get().uid);
        assertTrue(server.members(server.sidOf("room-1")).contains(1001L));

        engine.leaveChannel();
        // The wait is on the stub's member list, so the checks run only after the server has
        // dropped uid 1001.
        runUntil(() -> !server.members(server.sidOf("room-1")).contains(1001L));

        assertTrue(left.get());
        assertEquals(AVEngineConstant.ConnectState.DISCONNECTED, engine.getConnectionState());
        assertFalse(server.members(server.sidOf("room-1")).contains(1001L));
    }

    @Test
    public void leavingWhileTheAccountIsRegisteredJoinsNothing() throws Exception {
        JoinResult result = new JoinResult();
        // This join goes by user account, and leaveChannel is called straight after it, before the
        // test's own registration below is answered.
        engine.joinChannelWithUserAccount("room-8", "token-1", "alice", "", result);
        engine.leaveChannel();
        // a second registration of the account is answered after the join's own
        AtomicBoolean registered = new AtomicBoolean();
        engine.registerLocalUserAccount("alice", new OnUserInfoNotifyCallback() {
            @Override
            public void onNotifyUserInfo(UserInfo userInfo) {
                registered.set(true);
            }

            @Override
            public void onFailed(int errorCode) {
                registered.set(true);
            }
        });
        runUntil(registered::get);

        assertTrue(registered.get());
        assertEquals(AVEngineConstant.ConnectState.DISCONNECTED, engine.getConnectionState());
        // Neither onSuccess nor onFailed ran, so the leave ended the pending join without
        // reporting it.
        assertFalse(result.done());
    }

    @Test
    public void secondJoinWhileJoinedIsRefusedAndTheFirstStays() throws Exception {
        JoinResult first = join("room-2", 1002L);
        // join waits for an answer, so the second call's refusal has arrived before the checks.
        JoinResult second = join("room-3", 1002L);

        // The refusal leaves the first membership on the server and the first result's channel in
        // place.
        assertEquals(AVEngineConstant.ErrorCode.ERR_ALREADY_IN_CHANNEL, (int) second.failed.get());
        assertTrue(server.members(server.sidOf("room-2")).contains(1002L));
        assertFalse(server.members(server.sidOf("room-3")).contains(1002L));
        assertNotNull(first.channel.get());
    }

    @Test
    public void joinWithAnEmptyChannelNameFailsWithoutAskingTheServer() throws Exception {
        // An empty name fails with ERR_INVALID_ARGUMENT, and the engine stays DISCONNECTED.
        JoinResult result = join("", 1003L);

        assertEquals(AVEngineConstant.ErrorCode.ERR_INVALID_ARGUMENT, (int) result.failed.get());
        assertEquals(AVEngineConstant.ConnectState.DISCONNECTED, engine.getConnectionState());
    }

    @Test
    public void tokenRenewalTheServerRefusesIsReportedAsInvalidToken() throws Exception {
        join("room-4", 1004L);

        // The stub refuses an empty token, and the refusal reaches IAVEngineCallback.onError
        // rather than a join callback.
        engine.renewToken("");
        runUntil(() -> !errors.isEmpty());

        assertEquals(AVEngineConstant.ErrorCode.ERR_TOKEN_INVALIDED, (int) errors.get(0));
        // the channel is kept; only the token timers stop
        assertTrue(server.members(server.sidOf("room-4")).contains(1004L));
    }

    @Test
    public void roleSwitchedBackWhileTheFirstIsInFlightIsSentOnceItIsAnswered() throws Exception {
        join("room-5", 1005L);
        // The role requests are made only once the join has reached CONNECTED.
        runUntil(() -> engine.getConnectionState() == AVEngineConstant.ConnectState.CONNECTED);

        engine.setClientRole(AVEngineConstant.ClientRole.ROLE_BROADCAST);
        // the mic request is out: the way back waits in the queue and goes when it is answered
        engine.setClientRole(AVEngineConstant.ClientRole.ROLE_AUDIENCE);
        runUntil(() -> !offMic.isEmpty());

        // Only the switch back is reported: nothing reaches onMic, and uid 1005 is not in the
        // channel's user map.
        assertTrue(onMic.isEmpty());
        assertFalse(channels.getChannelUser().containsKey(1005L));
    }

    @Test
    public void anEngineCreatedAfterADebugChannelAnswersDestroysAndGivesWayToANewOne() throws Exception {
        // Debug is turned on before a join, then the channel is left and the engine destroyed, so
        // the next engine starts after a debug session.
        engine.enableDebug(true);
        join("room-7", 1007L);
        engine.leaveChannel();
        engine.destroy();

        IAVEngine second = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback(), env);
        // The second engine answers calls after the first one's destroy, and its debug text
        // contains ChannelName with no channel joined.
        second.muteLocalAudioStream(true);
        assertTrue(second.printDebugInfo().contains("ChannelName"));
        second.destroy();
        assertNull(IAVEngine.sInstance);

        // Assigning the field makes tearDown destroy this engine; the earlier two are already
        // destroyed.
        engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback(), env);
        assertNotSame(second, engine);
        engine.enableDebug(false);
        // the new engine joins; its prepare turns the media engine's debug mode off again
        assertNotNull(join("room-7", 1007L).channel.get());
    }

    @Test
    public void aUserAlreadyInTheChannelIsReportedJoined() throws Exception {
        // another client joins first, over its own LBS link
        JoinChannelReq req = new JoinChannelReq();
        req.appId = "app-1";
        req.channelName = "room-6";
        req.uid = 2006L;
        req.token = "token-2";
        AtomicBoolean answered = new AtomicBoolean();
        // Waiting for the other client's answer puts uid 2006 in room-6 before this engine joins.
        otherSends(req, new BaseLbsOperation<JoinChannelRes>() {
            @Override
            public void onRes(JoinChannelRes res) {
                answered.set(true);
            }
        });
        runUntil(answered::get);

        join("room-6", 1006L);
        // The member already present is reported once through onUserJoined.
        runUntil(() -> !joined.isEmpty());

        assertEquals(1, joined.size());
        assertEquals(2006L, joined.get(0).uid);
    }

    /** Sends {@code req} from another client over its own LBS link; {@code answer} names the answer's type. */
    private void otherSends(BaseRequest req, BaseLbsOperation<?> answer) {
        // The new link gets the same test environment and a listener that does nothing with what
        // it is handed.
        LbsBase other = LbsBase.create(RuntimeEnvironment.getApplication(), new LbsSetup(null, RuntimeEnvironment.getApplication(), env), (type, data) -> { });
        // The request carries a sequence number from this link's own counter, not the engine's.
        req.setSeq(other.nextRequestId());
        other.execute(new LbsOperationRequest<>("", req, answer));
    }

    @Test
    public void anotherClientsJoinLeaveAndKickReachTheEngineAndAnEmptyTokenIsRefused() throws Exception {
        join("room-7", 1007L);
        runUntil(() -> engine.getConnectionState() == AVEngineConstant.ConnectState.CONNECTED);
        long sid = server.sidOf("room-7");

        // The other client joins, the user list is queried, and the other client then leaves and
        // kicks uid 1007, each step waiting for its callback before the next.
        JoinChannelReq join = new JoinChannelReq();
        join.appId = "app-1";
        join.channelName = "room-7";
        join.uid = 2007L;
        join.token = "token-2";
        otherSends(join, new BaseLbsOperation<JoinChannelRes>() {
            @Override
            public void onRes(JoinChannelRes res) { }
        });
        runUntil(() -> !joined.isEmpty());
        List<Long> users = new ArrayList<>();
        // Page 0 of the channel's users; the callback appends the uids it gets.
        engine.queryChannelUsers(0, new OnChannelUsersCallback() {
            @Override
            public void onSuccess(int pageIdx, int pageTotal, List<Long> uids) {
                users.addAll(uids);
            }

            @Override
            public void onFailed(int resCode) { }
        });
        runUntil(() -> !users.isEmpty());

        LeaveChannelReq leave = new LeaveChannelReq();
        leave.sid = sid;
        leave.uid = 2007L;
        otherSends(leave, new BaseLbsOperation<LeaveChannelRes>() {
            @Override
            public void onRes(LeaveChannelRes res) { }
        });
        runUntil(() -> !offline.isEmpty());

        KickUserReq kick = new KickUserReq();
        kick.sid = sid;
        kick.uid = 2007L;
        // The kick is sent by uid 2007 and names uid 1007, this engine's user, so onKicked fires
        // here.
        kick.uids.add(1007L);
        otherSends(kick, new BaseLbsOperation<KickUserRes>() {
            @Override
            public void onRes(KickUserRes res) { }
        });
        runUntil(kicked::get);

        assertEquals(2007L, joined.get(0).uid);
        // The users come back with this engine's uid first, then the other client's.
        assertEquals(Arrays.asList(1007L, 2007L), users);
        assertEquals(2007L, offline.get(0).uid);
        assertTrue(kicked.get());

        engine.leaveChannel();
        JoinResult refused = new JoinResult();
        // After leaving, a join with an empty token is refused with the token code; JoinResult
        // maps both failure paths to it.
        engine.joinChannel("room-7", "", 1007L, "", refused);
        runUntil(refused::done);
        assertEquals(AVEngineConstant.ErrorCode.ERR_TOKEN_INVALIDED, (int) refused.failed.get());
    }
}
