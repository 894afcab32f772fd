/*
 * Carries the outcome of joining a channel as plain public fields; toString shows only the token's
 * length, never its bytes.
 */
package app.lbs.link2;

import app.rtm.proto.JoinChannelRes;

/**
 * What the media services need to join a channel: the LBS join result, the channel token and the
 * report interval.
 */
public class ChannelInfo3 {
  public long sid;
  public long uid;
  public String channelName;
  public JoinChannelRes channelRes;
  /**
   * May be null; toString then reports a length of 0.
   */
  public byte[] token;
  public long ts;

  public ChannelInfo3(long sid, long uid, String channelName, JoinChannelRes channelRes, byte[] token, long ts) {
    this.sid = sid;
    this.uid = uid;
    this.channelName = channelName;
    this.channelRes = channelRes;
    this.token = token;
    this.ts = ts;
  }

  @Override
  public String toString() {
    return "ChannelInfo3{sid=" + sid + ", uid=" + uid + ", channelName=" + channelName
        + ", channelRes=" + channelRes + ", token len=" + (token == null ? 0 : token.length) + ", ts=" + ts + '}';
  }
}
