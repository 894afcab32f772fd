/*
 * Leave request that reuses ChannelUserReq's appId, sid and uid body unchanged; only its URI
 * differs.
 */
package app.rtm.proto;

/** Tells the server the user leaves the channel; answered by LeaveChannelRes. */
public class LeaveChannelReq extends ChannelUserReq {
    public static final int URI = 0x6B8E;

    @Override
    public int uri() {
        return URI;
    }
}
