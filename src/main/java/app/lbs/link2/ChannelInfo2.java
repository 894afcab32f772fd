/*
 * Holds a channel's sid, uid and join reply; the token argument is not stored, and toString always
 * reports a token length of 0.
 */
package app.lbs.link2;

import app.rtm.proto.JoinChannelRes;

public class ChannelInfo2 {
  public long sid;
  public long uid;
  public JoinChannelRes msInfo;


  public ChannelInfo2(long sid, long uid, JoinChannelRes msinfo,byte[] token) {
    this.sid = sid;
    this.uid = uid;
    this.msInfo = msinfo;
  }

  @Override
  public String toString() {
    return "ChannelInfo{" +
      "sid=" + sid +
      ", uid=" + uid +
      ", msinfo=" + msInfo +
      ", token len =" + 0 +
      '}';
  }
}
