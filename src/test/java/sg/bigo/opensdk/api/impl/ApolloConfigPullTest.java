/*
 * Checks that the server config the LBS stub holds under key 3 reaches ApolloConfig after
 * IAVEngine.create. The stub is loaded before the engine starts, and a listener is registered on
 * the engine's ApolloConfig. The test then runs the main looper until the listener's map holds key
 * 3. The value must match both in that map and through getConfigByKey.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lbs.stub.LbsServer;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;

/** The server config pulled over LBS at the engine's start reaches ApolloConfig's listeners. */
@RunWith(RobolectricTestRunner.class)
public class ApolloConfigPullTest {
  private LbsServer server;
  private IAVEngine engine;

  @After
  public void tearDown() throws Exception {
    engine.destroy();
    server.close();
  }

  @Test
  public void theConfigPulledAtStartReachesTheListenersAndIsKept() throws Exception {
    server = new LbsServer(4001, 4002);
    String config = "{\"xlog_http_url\":\"http://127.0.0.1:1\"}";
    // The config is stored before create, since the pull happens at the engine's start.
    server.configs.put((short) 3, config);
    engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", null, new IAVEngineCallback(), server.testEnv());
    ApolloConfig apollo = (ApolloConfig) ((AVEngineProxy) engine).getAVContext().getApolloConfig();
    AtomicReference<HashMap<Short, String>> got = new AtomicReference<>();
    // The listener receives the whole key-to-config map, and got keeps the latest one.
    apollo.registerListener(got::set);

    long end = System.currentTimeMillis() + 5000;
    // This waits up to 5 s of real time, idling the main looper each round so posted deliveries
    // run.
    while ((got.get() == null || !got.get().containsKey((short) 3)) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }

    assertEquals(config, got.get().get((short) 3));
    assertEquals(config, apollo.getConfigByKey((short) 3));
  }
}
