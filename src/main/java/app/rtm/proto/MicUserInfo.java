/*
 * Fixed 16-byte record of one seat occupant: uid as a long, then flags and role as ints. It
 * implements Marshallable directly, so it has no seq and handles its own underflow.
 */
package app.rtm.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.proto.Marshallable;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * One user on a mic seat: uid, mute flags (bit 0 audio, bit 1 video) and role on the wire; the
 * name is not sent with the seat, JoinChannelRes fills it from its uid-to-name map.
 */
public class MicUserInfo implements Marshallable {
    public long uid;
    public int flags;
    public int role;
    /**
     * Kept locally only; unmarshall leaves it as it is.
     */
    public String name = "";

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putLong(uid);
        out.putInt(flags);
        out.putInt(role);
        return out;
    }

    @Override
    public int size() {
        // 8 bytes for uid plus 4 each for flags and role; name adds nothing because marshall never
        // writes it.
        return 16;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            uid = in.getLong();
            flags = in.getInt();
            role = in.getInt();
        } catch (BufferUnderflowException e) {
            // Converts a truncated record into the protocol error, as ProtoRequest does for whole
            // messages.
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "MicUserInfo{uid=" + uid + ",flags=" + flags + ",role=" + role + ",name=" + name + "}";
    }
}
