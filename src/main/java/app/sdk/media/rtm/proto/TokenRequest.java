/*
 * Token request whose body, after seq, is uid as a long and then appId, appCert and channelName as
 * strings, read back in the same order.
 */
package app.sdk.media.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;

/** Asks the server for a token for {@code uid} in a channel, signed with the app's cert; answered by TokenResponse. */
public class TokenRequest extends ProtoRequest {
    public static final int URI = 0x6D8E;

    public long uid;
    public String appId = "";
    public String appCert = "";
    public String channelName = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putLong(uid);
        AudioCommandDispatcher.putString(out, appId);
        AudioCommandDispatcher.putString(out, appCert);
        AudioCommandDispatcher.putString(out, channelName);
    }

    @Override
    protected int bodySize() {
        // 8 bytes for uid plus the three strings' encoded sizes; for example, sizes of 10, 34 and
        // 12 give a body of 64 and a size() of 68.
        return 8 + AudioCommandDispatcher.sizeOf(appId) + AudioCommandDispatcher.sizeOf(appCert)
                + AudioCommandDispatcher.sizeOf(channelName);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        uid = in.getLong();
        appId = AudioCommandDispatcher.getString(in);
        appCert = AudioCommandDispatcher.getString(in);
        channelName = AudioCommandDispatcher.getString(in);
    }

    @Override
    public String toString() {
        // appCert is left out of the printed form, so logging the request doesn't show it.
        return "TokenRequest{seq=" + seq + ",uid=" + uid + ",appId=" + appId + ",channelName=" + channelName + "}";
    }
}
