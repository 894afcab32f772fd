/*
 * Robolectric tests of LbsLinkManager.sendRequest over real loopback sockets. Against LbsServer
 * the request must come back with the decoded join answer. Against a socket that accepts but never
 * answers, it must fail with -1 only once LbsRequest.TIMEOUT_MS has passed. Against a closed port,
 * it must fail the waiting request and count one retry. Socket work runs on real threads, while
 * callbacks and timeouts run on Robolectric's paused main looper, so every wait advances both
 * clocks.
 */
package app.lbs.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lbs.link2.BaseLbsOperation;
import app.lbs.link2.LbsLinkManager;
import app.lbs.stub.LbsServer;
import app.rtm.proto.JoinChannelReq;
import app.rtm.proto.JoinChannelRes;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;

@RunWith(RobolectricTestRunner.class)
public class LbsLinkJobTest {
  private LbsLinkManager lbs;

  /** An engine context holding only what LbsLinkManager uses: the context and the callback wrapper. */
  private static IAVContext avContext(Context context) {
    // The wrapper needs a real AVContext, which here gets no developer info and no config.
    AVEngineCallbackWrapper callback =
        new AVEngineCallbackWrapper(new AVContext(context, null, null), Looper.getMainLooper());
    return (IAVContext) Proxy.newProxyInstance(IAVContext.class.getClassLoader(), new Class<?>[] {IAVContext.class},
        (proxy, method, args) -> method.getName().equals("getAVEngineCallback") ? callback
            : method.getName().equals("getContext") ? context : null);
  }

  /** Sends a join request through LbsLinkManager.sendRequest and returns what its operation got. */
  private AtomicReference<JoinChannelRes> sendJoin(int port, String channel) {
    Context context = RuntimeEnvironment.getApplication();
    // The test environment is set before the manager is built, pointing it at the given port.
    LbsLinkManager.Companion.setTestEnv(LbsServer.testEnv(port));
    lbs = new LbsLinkManager(context, avContext(context));
    JoinChannelReq req = new JoinChannelReq();
    req.appId = "app-1";
    req.channelName = channel;
    req.uid = 1001L;
    req.token = "token-1";
    AtomicReference<JoinChannelRes> got = new AtomicReference<>();
    lbs.sendRequest(req, new BaseLbsOperation<JoinChannelRes>() {
      @Override
      public void onRes(JoinChannelRes res) {
        got.set(res);
      }
    });
    // Returns at once; the response, if any, lands in the reference later, on the main looper.
    return got;
  }

  /** Runs the main looper along real time until {@code got} is set or {@code ms} have passed. */
  private static void runUntilSet(AtomicReference<?> got, long ms) throws InterruptedException {
    // Each step advances the looper 10 ms and sleeps 10 ms of real time. E.g. ms = 5000 allows at
    // most 500 steps, ending early once got is set.
    for (long t = 0; t < ms && got.get() == null; t += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
  }

  @Test
  public void joinRequestGetsTheDecodedResponseFromTheServer() throws Exception {
    LbsServer server = new LbsServer(4001, 4002);
    try {
      AtomicReference<JoinChannelRes> got = sendJoin(server.port(), "room-7");
      runUntilSet(got, 5000);

      JoinChannelRes res = got.get();
      assertNotNull("no response within 5 s", res);
      assertEquals(200, res.resCode);
      assertEquals("room-7", res.channelName);
      assertEquals(1001L, res.uid);
      // The media proxy entry comes from the server's answer, decoded into an IpInfo and printed
      // with its TCP and UDP ports.
      assertEquals("127.0.0.1|Tcp Ports 4001 Udp Ports 4001 ", res.mediaProxyInfos.get(0).toString());
    } finally {
      server.close();
    }
  }

  @Test
  public void serverThatNeverAnswersEndsInTheOperationsTimeout() throws Exception {
    // the kernel completes the TCP connect from the backlog; nothing is ever read or answered
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      AtomicReference<JoinChannelRes> got = sendJoin(silent.getLocalPort(), "room-8");
      // These 2000 ms also advanced the looper, and got must still be empty, so the operation's
      // timeout has to lie beyond that.
      runUntilSet(got, 2000);
      assertEquals("answered before the timeout", null, got.get());
      // Shows that the request waited on a connected link, so the failure that follows comes from
      // the timeout, not from the connect.
      assertTrue("request not sent on a connected link", ((LbsManagerImpl) lbs.getConnectionManager()).linkManager.isLinkReady());

      // Advancing a further full TIMEOUT_MS of looper time puts the request past its deadline,
      // however much of it was already spent.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LbsRequest.TIMEOUT_MS));
      assertNotNull(got.get());
      assertEquals(-1, got.get().resCode);
      assertEquals(-1, got.get().errorCode());
    }
  }

  @Test
  public void refusedConnectFailsTheWaitingRequestAtOnce() throws Exception {
    int closedPort;
    try (ServerSocket gone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      // Binding and then closing leaves a port with nothing listening, so the connect is refused.
      closedPort = gone.getLocalPort();
    }
    AtomicReference<JoinChannelRes> got = sendJoin(closedPort, "room-9");
    runUntilSet(got, 3000);

    assertNotNull("the queued request wasn't failed with the connect", got.get());
    assertEquals(-1, got.get().resCode);
    // One refused connect counts as one retry.
    assertEquals(1, ((LbsManagerImpl) lbs.getConnectionManager()).linkManager.retryCount);
  }
}
