/*
 * Reply to a channel join, serialized field by field to and from a ByteBuffer in one fixed order.
 * marshall writes every field. unmarshall reads the same order but returns early at several points
 * when the buffer runs out, so a shorter reply leaves the later fields at their constructor
 * defaults. After the nickname map is read, each mic user in userNew gets its name from it.
 * errorCode turns the server result code into a small negative code.
 */
package app.rtm.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.audio2.AudioCommandDispatcher;
import app.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

public class JoinChannelRes extends BaseResponse {
  public static final int URI = 0x698F;
  public int seq;
  public String channelName;
  public byte[] cookie;
  public long uid;
  public long sid;
  public int timestamp;
  public int sidTimestamp;
  public int tokenRemainSeconds;
  public List<IpInfo> mediaProxyInfos;
  public List<IpInfo> videoProxyInfos;
  public long version;
  /**
   * Values carry each mic user's uid and name.
   */
  public Map<Short, MicUserInfo> userNew;
  public int flag;
  public String appidStr;
  public int appId;
  public String sidInfo;
  /**
   * Maps uid to nickname; unmarshall copies these into the users in userNew.
   */
  public Map<Long, String> mapUscUid2Mic;
  public long version64;
  public long channelFlagMask;
  /**
   * Boxed; marshall's out.put unboxes it, so a null here would throw NullPointerException.
   */
  public Byte secondFlag;
  // added after secondFlag on the wire; an older reply ends before them and leaves them 0
  public byte reportInterval;
  public long extraLongA;
  public long extraLongB;
  public byte extraByte;

  /**
   * Example: resCode 404 gives -3, 510 gives -7, the timeout code -1 stays -1, and any value not
   * listed gives -2.
   */
  public final int errorCode() {
    if (resCode == 404) {
      return -3;
    }
    if (resCode == 2) {
      return -5;
    }
    if (resCode == 3) {
      return -6;
    }
    if (resCode == 510) {
      return -7;
    }
    if (resCode == -1) {
      return -1;
    }
    return -2;
  }

  public JoinChannelRes() {
    // The lists and maps are created here because unmarshall passes them to the helpers to fill
    // and toString prints them; secondFlag starts at 0 so marshall can unbox it.
    mediaProxyInfos = new ArrayList<>();
    videoProxyInfos = new ArrayList<>();
    userNew = new HashMap<>();
    mapUscUid2Mic = new HashMap<>();
    version64 = 0;
    channelFlagMask = 0;
    secondFlag = (byte)0;

  }

  @Override
  public int uri() {
    return URI;
  }

  @Override
  public int seq() {
    return seq;
  }

  @Override
  public void setSeq(int seq) {
    this.seq = seq;
  }

  @Override
  public int size() {
    // The 87 covers the fixed-width fields: two ints for resCode and seq, three longs for uid, sid
    // and version, five ints for timestamp, sidTimestamp, tokenRemainSeconds, flag and appId, two more
    // longs for version64 and channelFlagMask, one byte for secondFlag (2*4+3*8+5*4+2*8+1=69), then
    // reportInterval, extraLongA, extraLongB and extraByte (1+8+8+1=18), so keep it in step with marshall.
    return AudioCommandDispatcher.sizeOf(channelName) +
      87 +
      AudioCommandDispatcher.sizeOf(appidStr) +
      AudioCommandDispatcher.sizeOf(sidInfo) +
      AudioCommandDispatcher.sizeOf(cookie) +
      AudioCommandDispatcher.sizeOf(mediaProxyInfos) +
      AudioCommandDispatcher.sizeOf(videoProxyInfos) +
      AudioCommandDispatcher.sizeOf(userNew) +
      AudioCommandDispatcher.sizeOf(mapUscUid2Mic);
  }

  @Override
  public String toString() {
    // The cookie prints as an array identity string, and the fields after mapUscUid2Mic are left
    // out.
    return "PCS_SDKJoinChannelRes{" +
      "resCode=" + resCode +
      ",seqId=" + seq +
      ",channelName=" + channelName +
      ",cookie=" + cookie +
      ",uid=" + uid +
      ",sid=" + sid +
      ",timestamp=" + timestamp +
      ",sidTimestamp=" + sidTimestamp +
      ",tokenRemainSeconds=" + tokenRemainSeconds +
      ",mediaProxyInfo=" + mediaProxyInfos +
      ",videoProxyInfo=" + videoProxyInfos +
      ",micVersion=" + version +
      ",micUserNew=" + userNew +
      ",flag=" + flag +
      ",appidStr=" + appidStr +
      ",appId=" + appId +
      ",sidInfo=" + sidInfo +
      ",mapUscUid2Mic=" + mapUscUid2Mic +
      "}";
  }
  @Override
  public ByteBuffer marshall(ByteBuffer out) {
    // unmarshall reads purely by position, with no field tags, so any change in order or width
    // here must be made there and in size too.
    out.putInt(resCode);
    out.putInt(seq);
    AudioCommandDispatcher.putString(out, channelName);
    AudioCommandDispatcher.putBytes(out, cookie);
    out.putLong(uid);
    out.putLong(sid);
    out.putInt(timestamp);
    out.putInt(sidTimestamp);
    out.putInt(tokenRemainSeconds);
    AudioCommandDispatcher.putList(out, mediaProxyInfos, IpInfo.class);
    AudioCommandDispatcher.putList(out, videoProxyInfos, IpInfo.class);
    out.putLong(version);
    AudioCommandDispatcher.putMap(out, userNew, MicUserInfo.class);
    out.putInt(flag);
    AudioCommandDispatcher.putString(out, appidStr);
    out.putInt(appId);
    AudioCommandDispatcher.putString(out, sidInfo);
    AudioCommandDispatcher.putMap(out, mapUscUid2Mic,String.class);
    out.putLong(version64);
    out.putLong(channelFlagMask);
    // The trailing fields are always written, though a reader may stop before them.
    out.put(secondFlag);
    out.put(reportInterval);
    out.putLong(extraLongA);
    out.putLong(extraLongB);
    out.put(extraByte);
    return out;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
    try {
      // Reads in marshall's order; a BufferUnderflowException is logged and rethrown as
      // InvalidProtocolData.
      resCode = in.getInt();
      seq = in.getInt();
      channelName = AudioCommandDispatcher.getString(in);
      cookie = AudioCommandDispatcher.getBytes(in);
      uid = in.getLong();
      sid = in.getLong();
      timestamp = in.getInt();
      sidTimestamp = in.getInt();
      tokenRemainSeconds = in.getInt();
      // The constructor's lists and maps are passed in to be filled, so they must be non-null
      // here.
      AudioCommandDispatcher.getList(in, mediaProxyInfos, IpInfo.class);
      AudioCommandDispatcher.getList(in, videoProxyInfos, IpInfo.class);
      version = in.getLong();
      AudioCommandDispatcher.getMap(in, userNew, Short.class, MicUserInfo.class);
      flag = in.getInt();
      // Each check marks a point where a shorter reply may end; e.g. one ending right after flag
      // leaves appidStr and sidInfo null and appId 0.
      if (!in.hasRemaining()) return;
      appidStr = AudioCommandDispatcher.getString(in);
      appId = in.getInt();
      if (!in.hasRemaining()) return;
      sidInfo = AudioCommandDispatcher.getString(in);
      if (!in.hasRemaining()) return;
      AudioCommandDispatcher.getMap(in, mapUscUid2Mic,Long.class, String.class);
      // The lookup key is the user's uid, matching the Long keys; a user with no entry gets an
      // empty name.
      for (Map.Entry<Short, MicUserInfo> entry : userNew.entrySet()) {
        String nickname = mapUscUid2Mic.get(entry.getValue().uid);
        entry.getValue().name = nickname == null ? "" : nickname;
      }
      // A reply that ends after the nickname map leaves these trailing fields at their defaults.
      if (!in.hasRemaining()) return;
      version64 = in.getLong();
      channelFlagMask = in.getLong();
      secondFlag = in.get();
      // Past this check reportInterval, both longs and extraByte are read together, 18 bytes, so a
      // reply must carry all or none of them.
      if (!in.hasRemaining()) return;
      reportInterval = in.get();
      extraLongA = in.getLong();
      extraLongB = in.getLong();
      extraByte = in.get();
    } catch (BufferUnderflowException e) {
      Log.e("PCS_SDKJoinChannelRes", e.toString());
      throw new InvalidProtocolData(e);
    }
  }

  /**
   * Collects the uid of each mic user into a new set; equal uids collapse, and an empty userNew
   * gives an empty set.
   */
  public Set<Long> getUids() {
    Set<Long> uids = new HashSet<>();
    for (Map.Entry<Short, MicUserInfo> entry : userNew.entrySet()) {
      uids.add(entry.getValue().uid);
    }
    return uids;
  }
}
