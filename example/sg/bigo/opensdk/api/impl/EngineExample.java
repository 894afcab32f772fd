/*
 * Drives the engine end to end under Robolectric against three local servers (LBS, statistics, log
 * upload), printing each return value and every callback that fires. The whole run happens in one
 * test method. It seeds the LBS server's config, creates the engine, and walks through the channel
 * calls in channels(). It then exercises the debug, app config, account, token, network, config
 * pull, log upload and statistics calls, destroys the engine, and hands a freshly created engine
 * to MediaExample. Callbacks come back on the main looper, so every call that waits for an answer
 * is followed by runFor() to let that looper and real time move on.
 */
package sg.bigo.opensdk.api.impl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lbs.stub.LbsServer;
import app.log.LogUtil;
import app.settings.TraceSettings;
import lib.common.sdk.tracelog.XlogServer;
import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.libreport.stub.StatsServer;
import sg.bigo.opensdk.rtm.TestEnv;

/**
 * The app's part, run under Robolectric: takes the Context from the host, starts the stand-in
 * servers on loopback, creates the engine on them and drives the calls of the jobs, printing what
 * each returns and which callbacks arrive; then destroys the engine and creates it again.
 * Run: mvn -o -B test -Dtest=EngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * Every output line starts with the same marker, so the example's lines can be picked out of
     * the test log; MediaExample imports this too.
     */
    static void print(String what, Object result) {
        System.out.println("[example] " + what + " -> " + result);
    }

    /** Lets the main looper run along real time, so network answers and posted work arrive. */
    static void runFor(long ms) throws InterruptedException {
        // Works in 20 ms steps and rounds up: runFor(1500) makes 75 steps, and runFor(50) makes 3
        // steps, or 60 ms. Each step first runs the looper tasks that fall due in the next 20 ms
        // of looper time, then sleeps the same 20 ms so background threads such as socket readers
        // get real time to post their results.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Registered at create, so it receives engine-wide events for the engine built here and for
     * the one built again near the end.
     */
    private final IAVEngineCallback callback = new IAVEngineCallback() {
        @Override
        public void onNetworkTypeChanged(int type) {
            print("callback onNetworkTypeChanged", type);
        }

        @Override
        public void onError(int err) {
            print("callback onError", err);
        }
    };

    /**
     * Holds 0 until onNotifyUserInfo arrives; the uid lookups after registerLocalUserAccount read
     * whatever value it has by then.
     */
    private long registeredUid;

    /**
     * Shared by the register call and both user info lookups, so one onNotifyUserInfo line is
     * printed per answer, and every answer overwrites registeredUid.
     */
    private final OnUserInfoNotifyCallback userInfoCallback = new OnUserInfoNotifyCallback() {
        @Override
        public void onNotifyUserInfo(UserInfo userInfo) {
            registeredUid = userInfo.uid;
            print("callback onNotifyUserInfo", userInfo);
        }

        @Override
        public void onFailed(int errorCode) {
            print("callback user info onFailed", errorCode);
        }
    };

    private final JoinChannelCallback joinCallback = new JoinChannelCallback() {
        @Override
        public void onSuccess(ChannelInfo channelInfo) {
            print("callback join onSuccess", channelInfo);
        }

        @Override
        public void onFailed(int resCode) {
            print("callback join onFailed", resCode);
        }

        @Override
        public void onTokenVerifyError(String channelName) {
            print("callback join onTokenVerifyError", channelName);
        }
    };

    /**
     * Builds a new callback for each room operation so that its output is tagged with the
     * operation's name.
     */
    private static RoomOperateCallback roomCallback(String what) {
        return new RoomOperateCallback() {
            @Override
            public void onSuccess() {
                print("callback " + what + " onSuccess", "");
            }

            @Override
            public void onFailed(int resCode) {
                print("callback " + what + " onFailed", resCode);
            }
        };
    }

    /** Joins by uid, queries the users, switches role, PK, renews the token, privacy and kick, leaves; then by account. */
    private void channels(IAVEngine engine) throws InterruptedException {
        // getChannelManager is reached through the implementation class, so this cast throws
        // ClassCastException if create ever returns another IAVEngine.
        IChannelManagerEx channels = ((AVEngineProxy) engine).getChannelManager();

        // Joins as uid 1001 with a JSON string as the extra argument; the 1.5 s that follow leave
        // time for joinCallback to report before the connection state is read.
        engine.joinChannel("room-1", "token-1", 1001L, "{\"name\":\"bob\"}", joinCallback);
        runFor(1500);
        print("getConnectionState", engine.getConnectionState());
        // Asks for page 0 of the channel's users; the answer comes only through the callback,
        // during the runFor that follows.
        engine.queryChannelUsers(0, new OnChannelUsersCallback() {
            @Override
            public void onSuccess(int pageIdx, int pageTotal, java.util.List<Long> uids) {
                print("callback queryChannelUsers onSuccess, page " + pageIdx + "/" + pageTotal, uids);
            }

            @Override
            public void onFailed(int errorCode) {
                print("callback queryChannelUsers onFailed", errorCode);
            }
        });
        runFor(500);
        // The mic list is read 500 ms later, after the role change has had time to take effect.
        engine.setClientRole(AVEngineConstant.ClientRole.ROLE_BROADCAST);
        runFor(500);
        print("setClientRole(broadcaster), on the mic list", channels.getChannelUser().keySet());
        // Uses the same joinCallback as the main join, so the PK join's result prints under the
        // same "join" tag.
        engine.joinPKChannel("room-2", "token-1", 0, joinCallback);
        runFor(1500);
        // The mic list is printed straight after leavePKChannel, with no wait in between, so it
        // shows the state just after the call returns.
        engine.leavePKChannel();
        print("leavePKChannel, on the mic list", channels.getChannelUser().keySet());
        engine.renewToken("token-2");
        runFor(500);
        // Any failure of the renewal would appear earlier as a "callback onError" line; this line
        // only marks where that would be.
        print("renewToken, errors reported", "none above");
        // Both calls use the same key. The private room admits uid 1001, the local user, and the
        // kick targets 2002, a uid that never joined.
        channels.switchToPrivateRoom("key-1", Collections.singleton(1001L), roomCallback("switchToPrivateRoom"));
        runFor(500);
        channels.kickUser("key-1", Collections.singleton(2002L), 0, roomCallback("kickUser"));
        runFor(500);
        // The connection state is read right after the leave call, before any wait.
        engine.leaveChannel();
        print("leaveChannel, getConnectionState", engine.getConnectionState());
        runFor(300);

        // A second join, this time by account name with an empty extra string, followed by a leave
        // so that no channel is still joined when the later steps run.
        engine.joinChannelWithUserAccount("room-3", "token-1", "alice", "", joinCallback);
        runFor(1500);
        engine.leaveChannel();
        runFor(300);
    }

    @Test
    public void run() throws Exception {
        // Robolectric's application object stands in as the app Context for the engine and for the
        // broadcast sent later.
        Context context = RuntimeEnvironment.getApplication();
        // The servers are built before the try block, so the finally block can stop all three of
        // them even when a step in between throws.
        LbsServer lbs = new LbsServer(4001, 4002);
        StatsServer stats = new StatsServer();
        XlogServer xlog = new XlogServer(30);
        TestEnv env = lbs.testEnv();
        try {
            // the server config the LBS server holds for key 3, pulled at the engine's start
            lbs.configs.put((short) 3, new JSONObject().put("xlog_http_url", xlog.url())
                    .put("xlog_bfs_url", xlog.url()).put("stat_http_url", stats.url()).toString());
            // The env comes from the LBS server, so the engine's LBS lookups go to the local
            // server on loopback.
            IAVEngine engine = IAVEngine.create(context, "example-app", Looper.getMainLooper(), callback, env);
            print("create", engine);
            // the Apollo config's key 3 names the log servers and the stats server (what AvConfigUpdateListener hands on)
            TraceSettings.INSTANCE.parseConfig(((AVEngineProxy) engine).getAVContext(), new JSONObject()
                    .put("xlog_http_url", xlog.url()).put("xlog_bfs_url", xlog.url()).put("stat_http_url", stats.url()).toString());

            // Runs the channel steps first, while the engine is fresh, before debug mode and the
            // app config change its state.
            channels(engine);

            engine.enableDebug(true);
            print("enableDebug(true)", "done");
            print("getSdkVersion", engine.getSdkVersion());
            print("getDebugInfo", engine.getDebugInfo());
            print("printDebugInfo", engine.printDebugInfo());

            // Only the country code is set. Reading it back from the client config shows whether
            // setAppConfig passed it through.
            AppConfig appConfig = new AppConfig();
            appConfig.mChannelCountryCode = "SG";
            engine.setAppConfig(appConfig);
            print("setAppConfig, country code read back",
                    ((AVEngineProxy) engine).getAVContext().getClientConfig().getCountryCode());

            // The 1.5 s wait lets the registration answer set registeredUid before the three
            // lookups below use it.
            engine.registerLocalUserAccount("alice", userInfoCallback);
            runFor(1500);
            // The lookups by account, by uid and by uid list are all sent at once and are only
            // answered during the runFor that follows.
            engine.getUserInfoByUserAccount("alice", userInfoCallback);
            engine.getUserInfoByUid(registeredUid, userInfoCallback);
            engine.getUserInfoListByUids(registeredUid, Collections.singletonList(registeredUid), new OnUserInfoListNotifyCallback() {
                @Override
                public void onNotifyUserInfoList(java.util.List<UserInfo> list) {
                    print("callback onNotifyUserInfoList", list);
                }

                @Override
                public void onFailed(int errorCode) {
                    print("callback user info list onFailed", errorCode);
                }
            });
            // Asks the developer mock for a token for the registered uid, room-1 and alice; the
            // answer prints through the callback.
            engine.getDeveloperMock().getToken(registeredUid, "room-1", "alice", "cert", new IDeveloperMock.CommonCallback<String>() {
                @Override
                public void onResult(String token) {
                    print("callback developer mock token", token);
                }

                @Override
                public void onError(int errorCode) {
                    print("callback developer mock token error", errorCode);
                }
            });
            runFor(1500);

            // the network type: a connectivity broadcast reaches NetworkStatusManager
            context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            // 200 ms gives the looper time to deliver the broadcast to its receivers.
            runFor(200);

            // the config pull runs on ApolloConfig's one-minute timer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            // The 61 s jump above only advances the looper's clock. These 1.5 s of real time let
            // the pull's network answer arrive before key 3 is read back.
            runFor(1500);
            print("config pull, key 3 after the pull",
                    ((AVEngineProxy) engine).getAVContext().getApolloConfig().getConfigByKey((short) 3));

            // Writes at least one line to the log so that the upload below has a current file to
            // send.
            LogUtil.info("EngineExample", "a line for today's log file");
            engine.uploadLog(code -> print("callback uploadLog onCompletion", code));
            runFor(1500);
            // Reads the uploads the local log server has recorded by now.
            print("log server, reported uploads", xlog.reports);

            print("stats server, immediate report", stats.takeImmediateReport(3000));

            // After destroy, create is called again with the same arguments, and the comparison
            // shows whether a different object comes back.
            engine.destroy();
            print("destroy, shared instance", IAVEngine.sInstance);
            IAVEngine again = IAVEngine.create(context, "example-app", Looper.getMainLooper(), callback, env);
            print("create again, a new engine", again != engine);
            print("getDebugInfo", again.getDebugInfo());
            // The media steps run on the new engine, which must still be usable after the first
            // engine was destroyed.
            MediaExample.run(context, again);
            again.destroy();
        } finally {
            // The servers are stopped in reverse order of creation, after the engine has been
            // destroyed or an exception has left the try block.
            xlog.stop();
            stats.stop();
            lbs.close();
        }
    }
}
