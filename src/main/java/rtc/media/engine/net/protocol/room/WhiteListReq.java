/*
 * Puts the white list right after the shared admin fields, so each subclass finds its own fields
 * after the white list, on both write and read.
 */
package rtc.media.engine.net.protocol.room;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.AudioCommandDispatcher;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** A room admin request that also carries the room's white list. */
public abstract class WhiteListReq extends RoomAdminReq {
    public Set<Long> whiteUids = new HashSet<>();

    @Override
    protected void marshallBody(ByteBuffer out) {
        super.marshallBody(out);
        AudioCommandDispatcher.putList(out, whiteUids, Long.class);
    }

    @Override
    protected int bodySize() {
        // Parent size plus the white list's encoded size; this must grow in step with
        // marshallBody.
        return super.bodySize() + AudioCommandDispatcher.sizeOf(whiteUids);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        super.unmarshallBody(in);
        // Reset before decoding, as is done for the base uids set.
        whiteUids = new HashSet<>();
        AudioCommandDispatcher.getList(in, whiteUids, Long.class);
    }
}
