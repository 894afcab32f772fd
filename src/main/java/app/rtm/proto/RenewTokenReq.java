/*
 * Extends the ChannelUserReq body by appending the new token as a string after appId, sid and uid.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** Hands the server a new token for the joined channel; answered by RenewTokenRes. */
public class RenewTokenReq extends ChannelUserReq {
    public static final int URI = 0x6C8E;

    public String token = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        // The inherited fields go first; token must stay last in marshall, size and unmarshall
        // alike, or the layouts stop agreeing.
        super.marshallBody(out);
        AudioCommandDispatcher.putString(out, token);
    }

    @Override
    protected int bodySize() {
        return super.bodySize() + AudioCommandDispatcher.sizeOf(token);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        super.unmarshallBody(in);
        token = AudioCommandDispatcher.getString(in);
    }
}
