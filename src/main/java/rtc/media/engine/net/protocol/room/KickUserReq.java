package rtc.media.engine.net.protocol.room;

import java.nio.ByteBuffer;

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
    protected void marshallExtra(ByteBuffer out) {
        out.putInt(kickMode);
        out.putInt(kickAll);
    }

    @Override
    protected int extraSize() {
        return 8;
    }

    @Override
    protected void unmarshallExtra(ByteBuffer in) {
        kickMode = in.getInt();
        kickAll = in.getInt();
    }
}
