/*
 * Adds a black list after the inherited admin fields and white list. Writing, sizing and reading
 * all call the parent first, so the black list is always the last field on the wire.
 */
package rtc.media.engine.net.protocol.room;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.AudioCommandDispatcher;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** Sets the room's black and white lists; answered by UpdateBlackListRes. */
public class UpdateBlackListReq extends WhiteListReq {
    public static final int URI = 0x728E;

    public Set<Long> blackUids = new HashSet<>();

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        super.marshallBody(out);
        AudioCommandDispatcher.putList(out, blackUids, Long.class);
    }

    @Override
    protected int bodySize() {
        // Adds the black list's encoded size, taken from the same helper that writes it.
        return super.bodySize() + AudioCommandDispatcher.sizeOf(blackUids);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        super.unmarshallBody(in);
        // A fresh set, so the field ends up holding only what was decoded.
        blackUids = new HashSet<>();
        AudioCommandDispatcher.getList(in, blackUids, Long.class);
    }
}
