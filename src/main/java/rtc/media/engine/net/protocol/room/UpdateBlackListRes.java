/*
 * Reply to UpdateBlackListReq; its URI is one above the request's, and it carries no fields of its
 * own.
 */
package rtc.media.engine.net.protocol.room;

import app.proto.ProtoResponse;

/** Answers UpdateBlackListReq. */
public class UpdateBlackListRes extends ProtoResponse {
    public static final int URI = 0x728F;

    @Override
    public int uri() {
        return URI;
    }
}
