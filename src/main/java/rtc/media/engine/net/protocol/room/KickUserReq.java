/*
 * Extends the room admin request with two ints, so the wire body is the inherited admin fields
 * followed by kickMode and then kickAll.
 */
package rtc.media.engine.net.protocol.room;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

/** Kicks {@code uids} out of the room, or everyone but the sender with {@code kickAll} 1; answered by KickUserRes. */
public class KickUserReq extends RoomAdminReq {
    public static final int URI = 0x738E;

    public int kickMode;
    public int kickAll;

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        super.marshallBody(out);
        out.putInt(kickMode);
        out.putInt(kickAll);
    }

    @Override
    protected int bodySize() {
        // 8 = two 4-byte ints from putInt, added to the parent's size; this must stay in step with
        // marshallBody.
        return super.bodySize() + 8;
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        // Reads in the same order marshallBody wrote: the parent's fields first, then the two
        // ints.
        super.unmarshallBody(in);
        kickMode = in.getInt();
        kickAll = in.getInt();
    }
}
