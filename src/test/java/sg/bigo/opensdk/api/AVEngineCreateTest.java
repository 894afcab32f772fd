/*
 * Checks IAVEngine.create's singleton rules against a local LBS stub. The first create stores the
 * engine in IAVEngine.sInstance, and later creates hand back that same object. destroy clears the
 * slot so the next create builds a new engine, and a null context yields null without touching the
 * shared engine. startServer and stop bracket every test, and stop destroys whatever engine is
 * left so no sInstance carries over.
 */
package sg.bigo.opensdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lbs.stub.LbsServer;

@RunWith(RobolectricTestRunner.class)
public class AVEngineCreateTest {
  private LbsServer lbsServer;

  @Before
  public void startServer() throws Exception {
    lbsServer = new LbsServer(4001, 4002);
  }

  @After
  public void stop() throws Exception {
    if (IAVEngine.sInstance != null) {
      IAVEngine.sInstance.destroy();
    }
    lbsServer.close();
  }

  @Test
  public void createBuildsAnEngineWhoseModulesAnswerAndDestroyLetsTheNextCreateBuildANewOne() {
    Context context = RuntimeEnvironment.getApplication();
    IAVEngineCallback callback = new IAVEngineCallback();
    // The five-argument overload points the engine at the stub server through testEnv().
    IAVEngine engine = IAVEngine.create(context, "app-1", null, callback, lbsServer.testEnv());
    assertNotNull(engine);
    assertSame(engine, IAVEngine.sInstance);
    // a later create hands out the same engine
    assertSame(engine, IAVEngine.create(context, "app-1", new IAVEngineCallback()));

    Map<String, Object> info = engine.getDebugInfo();
    // A fresh engine outside any channel reports a Sid of 0, and its debug map carries both audio
    // and video entries.
    assertEquals(0L, info.get("Sid"));
    assertTrue("audio state missing: " + info, info.containsKey("audioReadBps"));
    assertTrue("video state missing: " + info, info.containsKey("videoReadKbps"));
    assertTrue(engine.printDebugInfo().contains("ChannelName"));

    engine.destroy();
    // destroy empties the shared slot, which is what lets the next create build a different
    // engine.
    assertNull(IAVEngine.sInstance);
    IAVEngine second = IAVEngine.create(context, "app-1", callback);
    assertNotNull(second);
    assertNotSame(engine, second);
  }

  @Test
  public void createWithoutContextReturnsNullAndKeepsTheSharedEngine() {
    // With no engine yet, a null context returns null and leaves sInstance empty.
    assertNull(IAVEngine.create(null, "app-1", new IAVEngineCallback()));
    assertNull(IAVEngine.sInstance);

    IAVEngine engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback(), lbsServer.testEnv());
    // With an engine in place, a null context still returns null, and the shared engine is kept
    // rather than replaced.
    assertNull(IAVEngine.create(null, "app-1", new IAVEngineCallback()));
    assertSame(engine, IAVEngine.sInstance);
  }
}
