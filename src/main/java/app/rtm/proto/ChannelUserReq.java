/*
 * Shared body for channel requests that name only the app, the channel id and the user. appId is
 * written through AudioCommandDispatcher's string helpers, then sid and uid as 8-byte longs.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** A request of user {@code uid} about channel {@code sid} it has joined, in app {@code appId}. */
public abstract class ChannelUserReq extends ProtoRequest {
    /**
     * Initialised to an empty string, so a request built without setting it still has a non-null
     * value to marshall and print.
     */
    public String appId = "";
    public long sid;
    public long uid;

    @Override
    protected void marshallBody(ByteBuffer out) {
        AudioCommandDispatcher.putString(out, appId);
        out.putLong(sid);
        out.putLong(uid);
    }

    @Override
    protected int bodySize() {
        // 16 is the two longs; the string's size comes from AudioCommandDispatcher.sizeOf, so it
        // matches what putString writes.
        return AudioCommandDispatcher.sizeOf(appId) + 16;
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        appId = AudioCommandDispatcher.getString(in);
        sid = in.getLong();
        uid = in.getLong();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{seq=" + seq + ",appId=" + appId + ",sid=" + sid + ",uid=" + uid + "}";
    }
}
