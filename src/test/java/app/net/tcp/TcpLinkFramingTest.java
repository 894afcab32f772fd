/*
 * Feeds TcpLink.onReceive two encoded frames cut at awkward points. It checks that reassembly
 * hands each whole frame, with its URI and full length, to the owner's LbsEventSink on the main
 * looper, in order and only once the frame is complete.
 */
package app.net.tcp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio2.AudioCommandDispatcher;
import app.core.sdk.net.lbs.LbsEventSink;
import app.lbs.link.LbsTcpLink;
import app.rtm.proto.LeaveChannelRes;
import app.rtm.proto.RenewTokenRes;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;

@RunWith(RobolectricTestRunner.class)
public class TcpLinkFramingTest {

  @Test
  public void framesSplitAndJoinedByTheStreamReachTheSinkWholeAndInOrder() {
    // The owner is built with no real dependencies; only its manager field is replaced, so that it
    // records what reaches it.
    LbsTcpLink owner = new LbsTcpLink(RuntimeEnvironment.getApplication(), null, null, null, (byte) 3, "k", null, 0);
    List<String> got = new ArrayList<>();
    owner.manager = new LbsEventSink() {
      @Override
      public void onUriData(LbsTcpLink link, int uri, ByteBuffer frame) {
        got.add(uri + ":" + frame.limit());
      }

      @Override
      public void onLinkFailed(LbsTcpLink link) {
        got.add("failed");
      }
    };
    // The link is never connected; its state is set directly so that onReceive accepts data.
    TcpLink link = new TcpLink(new InetSocketAddress("127.0.0.1", 1), null, owner, new TcpNativeExchangeKeyImpl(), "k", null);
    link.state = 6; // TCP_CONNECTED

    RenewTokenRes first = new RenewTokenRes();
    first.tokenRemainSeconds = 60;
    ByteBuffer a = AudioCommandDispatcher.toFrame(RenewTokenRes.URI, first);
    ByteBuffer b = AudioCommandDispatcher.toFrame(LeaveChannelRes.URI, new LeaveChannelRes());
    // Both frames sit back to back in one array, as the stream would carry them.
    ByteBuffer stream = ByteBuffer.allocate(a.limit() + b.limit()).put(a).put(b);
    byte[] bytes = stream.array();

    // first read: 3 bytes (not even a length); second: the rest of frame one and half of frame two
    link.onReceive(ByteBuffer.wrap(bytes, 0, 3));
    link.onReceive(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 3, bytes.length - 4)));
    // Delivery is posted to the main looper, so the looper is idled before each check.
    shadowOf(Looper.getMainLooper()).idle();
    // Only frame one is complete after two reads; the first part of frame two must be held back,
    // not delivered.
    assertEquals(Arrays.asList(RenewTokenRes.URI + ":" + a.limit()), got);

    link.onReceive(ByteBuffer.wrap(Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length)));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(RenewTokenRes.URI + ":" + a.limit(), LeaveChannelRes.URI + ":" + b.limit()), got);
  }
}
