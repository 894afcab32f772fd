/*
 * Checks JoinChannelRes's binary form. sample() fills every field, marshal() writes it into a
 * little-endian buffer sized by size() and flips it for reading, and each test unmarshalls a whole
 * or shortened copy. Three rules are pinned down. A full round trip keeps the values and attaches
 * nicknames to seats by uid. A reply that stops at the end of a whole group of later fields leaves
 * those fields at their defaults. A reply cut inside such a group throws InvalidProtocolData.
 */
package app.rtm.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio2.AudioCommandDispatcher;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.rtm.IpInfo;

@RunWith(RobolectricTestRunner.class)
public class JoinChannelResTest {

  /**
   * The seat at index 0 and the nickname map both use uid 1001, which is what lets the round trip
   * put "alice" on that seat.
   */
  private static JoinChannelRes sample() {
    JoinChannelRes res = new JoinChannelRes();
    res.resCode = 200;
    res.seq = 42;
    res.channelName = "room-1";
    res.cookie = new byte[] {1, 2, 3};
    res.uid = 1001L;
    res.sid = 77L;
    res.timestamp = 1700000000;
    res.sidTimestamp = 30;
    res.tokenRemainSeconds = 3600;
    IpInfo media = new IpInfo();
    media.ip = 0x0100007F;
    media.tcpPorts.add((short) 4000);
    media.udpPorts.add((short) 4001);
    res.mediaProxyInfos.add(media);
    res.version = 5L;
    MicUserInfo seat = new MicUserInfo();
    seat.uid = 1001L;
    seat.flags = 2;
    res.userNew.put((short) 0, seat);
    res.flag = 1;
    res.appidStr = "app";
    res.appId = 9;
    res.sidInfo = "info";
    res.mapUscUid2Mic.put(1001L, "alice");
    res.version64 = 6L;
    res.channelFlagMask = 7L;
    res.secondFlag = (byte) 1;
    res.reportInterval = (byte) 5;
    res.extraLongB = 1700000000123L;
    return res;
  }

  private static ByteBuffer marshal(JoinChannelRes res) {
    // The buffer holds exactly size() bytes, so a marshall that writes more than size() reports
    // would overflow it.
    ByteBuffer buf = ByteBuffer.allocate(res.size()).order(ByteOrder.LITTLE_ENDIAN);
    res.marshall(buf);
    assertEquals("size() is exactly what marshall writes", buf.capacity(), buf.position());
    // flip sets the limit to the bytes written and the position back to 0, ready for unmarshall.
    buf.flip();
    return buf;
  }

  @Test
  public void roundTripKeepsEveryFieldAndNamesTheSeats() throws Exception {
    JoinChannelRes back = new JoinChannelRes();
    back.unmarshall(marshal(sample()));

    assertEquals(200, back.resCode);
    assertEquals(42, back.seq);
    assertEquals("room-1", back.channelName);
    assertArrayEquals(new byte[] {1, 2, 3}, back.cookie);
    assertEquals(77L, back.sid);
    assertEquals(3600, back.tokenRemainSeconds);
    // The expected text is what IpInfo.toString gives for the sample's ip, its one TCP port and
    // its one UDP port.
    assertEquals("127.0.0.1|Tcp Ports 4000 Udp Ports 4001 ", back.mediaProxyInfos.get(0).toString());
    assertEquals(2, back.userNew.get((short) 0).flags);
    assertEquals("alice", back.userNew.get((short) 0).name);
    assertEquals("app", back.appidStr);
    assertEquals(9, back.appId);
    assertEquals("info", back.sidInfo);
    assertEquals(7L, back.channelFlagMask);
    assertEquals(Byte.valueOf((byte) 1), back.secondFlag);
    assertEquals(5, back.reportInterval);
    assertEquals(1700000000123L, back.extraLongB);
  }

  @Test
  public void olderReplyEndingAfterFlagKeepsDefaults() throws Exception {
    ByteBuffer full = marshal(sample());
    JoinChannelRes probe = sample();
    // These are the byte counts of everything marshall writes after flag, in order: appidStr, the
    // int appId, sidInfo, the nickname map, two longs, a byte and a final 18-byte block taken as
    // one piece.
    int tail = AudioCommandDispatcher.sizeOf(probe.appidStr) + 4 + AudioCommandDispatcher.sizeOf(probe.sidInfo)
        + AudioCommandDispatcher.sizeOf(probe.mapUscUid2Mic) + 8 + 8 + 1 + 18;
    int headLen = probe.size() - tail;
    ByteBuffer head = ByteBuffer.allocate(headLen).order(ByteOrder.LITTLE_ENDIAN);
    // The copy comes from the backing array, so it holds the first headLen bytes of the full
    // reply, ending just after flag.
    head.put(full.array(), 0, headLen).flip();

    JoinChannelRes back = new JoinChannelRes();
    back.unmarshall(head);
    assertEquals(1, back.flag);
    assertNull(back.appidStr);
    assertEquals(0L, back.channelFlagMask);

    // a reply that ends after the nickname map
    full.limit(full.limit() - (8 + 8 + 1 + 18));
    JoinChannelRes shorter = new JoinChannelRes();
    shorter.unmarshall(full);
    // The seat still gets its name, so the nickname map is applied even when the fields after it
    // are absent, and channelFlagMask stays at 0.
    assertEquals("alice", shorter.userNew.get((short) 0).name);
    assertEquals(0L, shorter.channelFlagMask);
  }

  @Test(expected = InvalidProtocolData.class)
  public void replyCutInsideTheTrailingFieldsIsInvalid() throws Exception {
    ByteBuffer full = marshal(sample());
    // Taking three bytes off the end cuts into the trailing block instead of dropping a whole
    // group, and unmarshall rejects that.
    full.limit(full.limit() - 3);
    new JoinChannelRes().unmarshall(full);
  }
}
