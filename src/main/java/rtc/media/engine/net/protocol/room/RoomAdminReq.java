/*
 * Base body for room admin requests: sid, uid, role, key, appId and the uids list, in that order.
 * Subclasses call super first and then append their own fields, so the same order holds for
 * writing, sizing and reading. The string and list helpers do the encoding, sizing and decoding
 * for each variable-length field.
 */
package rtc.media.engine.net.protocol.room;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * A room admin request by {@code uid} (in {@code role}, proving it with {@code key}) for room
 * {@code sid} of app {@code appId}, on a set of uids; subclasses add their own fields after these.
 */
public abstract class RoomAdminReq extends ProtoRequest {
    public long sid;
    public long uid;
    public int role;
    public String key = "";
    public String appId = "";
    public Set<Long> uids = new HashSet<>();

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putLong(sid);
        out.putLong(uid);
        out.putInt(role);
        AudioCommandDispatcher.putString(out, key);
        AudioCommandDispatcher.putString(out, appId);
        AudioCommandDispatcher.putList(out, uids, Long.class);
    }

    @Override
    protected int bodySize() {
        // 20 = 8 (sid) + 8 (uid) + 4 (role); the strings and the list add the encoded sizes
        // reported by the same helper that writes them.
        return 20 + AudioCommandDispatcher.sizeOf(key) + AudioCommandDispatcher.sizeOf(appId)
                + AudioCommandDispatcher.sizeOf(uids);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        sid = in.getLong();
        uid = in.getLong();
        role = in.getInt();
        key = AudioCommandDispatcher.getString(in);
        appId = AudioCommandDispatcher.getString(in);
        // A fresh set on each decode, so entries held before do not mix with the decoded ones.
        uids = new HashSet<>();
        AudioCommandDispatcher.getList(in, uids, Long.class);
    }

    @Override
    public String toString() {
        // key is left out of the text; seq is inherited from the parent request.
        return getClass().getSimpleName() + "{seq=" + seq + ",sid=" + sid + ",uid=" + uid + ",role=" + role
                + ",appId=" + appId + ",uids=" + uids + "}";
    }
}
