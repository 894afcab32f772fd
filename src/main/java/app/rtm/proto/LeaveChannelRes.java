/*
 * Carries only resCode and seq, since it keeps ProtoResponse's empty body.
 */
package app.rtm.proto;

import app.proto.ProtoResponse;

/** Answers LeaveChannelReq. */
public class LeaveChannelRes extends ProtoResponse {
    public static final int URI = 0x6B8F;

    @Override
    public int uri() {
        return URI;
    }
}
