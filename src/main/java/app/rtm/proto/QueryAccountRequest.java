/*
 * Request whose body, after ProtoRequest's seq, is two strings: appId, then userAccount. Its URI
 * 5418 is one below QueryAccountResponse's 5419.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;

/** Asks which uid a user account of an app has; answered by QueryAccountResponse. */
public class QueryAccountRequest extends ProtoRequest {
    public static final int URI = 5418;

    public String appId = "";
    public String userAccount = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        AudioCommandDispatcher.putString(out, appId);
        AudioCommandDispatcher.putString(out, userAccount);
    }

    @Override
    protected int bodySize() {
        // There are no fixed-width fields, so the body size is just the two strings' encoded sizes
        // from AudioCommandDispatcher.sizeOf.
        return AudioCommandDispatcher.sizeOf(appId) + AudioCommandDispatcher.sizeOf(userAccount);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        appId = AudioCommandDispatcher.getString(in);
        userAccount = AudioCommandDispatcher.getString(in);
    }

    @Override
    public String toString() {
        return "QueryAccountRequest{seq=" + seq + ",appId=" + appId + ",userAccount=" + userAccount + "}";
    }
}
