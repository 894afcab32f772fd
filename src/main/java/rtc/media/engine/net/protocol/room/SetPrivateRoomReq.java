/*
 * Adds the isPrivate int after the inherited admin fields and white list, in the same place on
 * write, on size and on read.
 */
package rtc.media.engine.net.protocol.room;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * Makes the room private to {@code uids}, or with {@code isPrivate} 1 updates its white list;
 * answered by SetPrivateRoomRes.
 */
public class SetPrivateRoomReq extends WhiteListReq {
    public static final int URI = 0x708E;

    public int isPrivate;

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        super.marshallBody(out);
        out.putInt(isPrivate);
    }

    @Override
    protected int bodySize() {
        // 4 bytes for the single int that putInt writes after the parent body.
        return super.bodySize() + 4;
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        super.unmarshallBody(in);
        // Last field, read only after the parent has consumed its part of the buffer.
        isPrivate = in.getInt();
    }
}
