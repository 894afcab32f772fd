/*
 * Reply to KickUserReq; its URI is one above the request's, and it has no body fields of its own.
 */
package rtc.media.engine.net.protocol.room;

import app.proto.ProtoResponse;

/** Answers KickUserReq. */
public class KickUserRes extends ProtoResponse {
    public static final int URI = 0x738F;

    @Override
    public int uri() {
        return URI;
    }
}
