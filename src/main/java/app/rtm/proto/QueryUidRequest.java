/*
 * Single uid lookup: after seq the body is uid as a long, then appId as a string.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;

/** Asks which user account a uid of an app has; answered by QueryUidResponse. */
public class QueryUidRequest extends ProtoRequest {
    public static final int URI = 5420;

    public long uid;
    public String appId = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putLong(uid);
        AudioCommandDispatcher.putString(out, appId);
    }

    @Override
    protected int bodySize() {
        // 8 bytes for uid plus the encoded appId; for example, an appId whose sizeOf is 10 gives a
        // body of 18 and a size() of 22.
        return 8 + AudioCommandDispatcher.sizeOf(appId);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        uid = in.getLong();
        appId = AudioCommandDispatcher.getString(in);
    }

    @Override
    public String toString() {
        return "QueryUidRequest{seq=" + seq + ",uid=" + uid + ",appId=" + appId + "}";
    }
}
