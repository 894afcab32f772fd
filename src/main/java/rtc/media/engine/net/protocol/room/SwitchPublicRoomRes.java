/*
 * Reply to SwitchPublicRoomReq; its URI is one above the request's, and it carries no fields of
 * its own.
 */
package rtc.media.engine.net.protocol.room;

import app.proto.ProtoResponse;

/** Answers SwitchPublicRoomReq. */
public class SwitchPublicRoomRes extends ProtoResponse {
    public static final int URI = 0x718F;

    @Override
    public int uri() {
        return URI;
    }
}
