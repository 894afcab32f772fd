/*
 * Sends the ChannelUserReq body of appId, sid and uid unchanged under its own URI.
 */
package app.rtm.proto;

/** Asks fresh media and video server addresses for a joined channel; answered by RegetChannelRes. */
public class RegetChannelReq extends ChannelUserReq {
    public static final int URI = 0x6A8E;

    @Override
    public int uri() {
        return URI;
    }
}
