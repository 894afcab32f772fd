/*
 * Batch lookup request: after seq it writes the caller's uid as a long, then appId as a string,
 * then uidList through AudioCommandDispatcher's list encoding with Long elements.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** Asks the user accounts of several uids, on behalf of {@code uid}; answered by QueryUidListResponse. */
public class QueryUidListRequest extends ProtoRequest {
    public static final int URI = 5422;

    public long uid;
    public String appId = "";
    /**
     * Starts empty, so a request with no uids still has a list to write.
     */
    public List<Long> uidList = new ArrayList<>();

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putLong(uid);
        AudioCommandDispatcher.putString(out, appId);
        AudioCommandDispatcher.putList(out, uidList, Long.class);
    }

    @Override
    protected int bodySize() {
        // 8 bytes for the long uid, plus the sizes sizeOf gives for the string and for the list.
        return 8 + AudioCommandDispatcher.sizeOf(appId) + AudioCommandDispatcher.sizeOf(uidList);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        uid = in.getLong();
        appId = AudioCommandDispatcher.getString(in);
        // Elements are read back as Long, matching the class passed to putList.
        AudioCommandDispatcher.getList(in, uidList, Long.class);
    }

    @Override
    public String toString() {
        return "QueryUidListRequest{seq=" + seq + ",uid=" + uid + ",appId=" + appId + ",uidList=" + uidList + "}";
    }
}
