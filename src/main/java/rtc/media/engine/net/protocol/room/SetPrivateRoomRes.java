/*
 * Reply to SetPrivateRoomReq; its URI is one above the request's, and it has no fields of its own.
 */
package rtc.media.engine.net.protocol.room;

import app.proto.ProtoResponse;

/** Answers SetPrivateRoomReq. */
public class SetPrivateRoomRes extends ProtoResponse {
    public static final int URI = 0x708F;

    @Override
    public int uri() {
        return URI;
    }
}
