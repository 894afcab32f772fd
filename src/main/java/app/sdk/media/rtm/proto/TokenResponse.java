/*
 * Response whose body is the token as one string after resCode and seq.
 */
package app.sdk.media.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoResponse;

/** Answers TokenRequest with the token. */
public class TokenResponse extends ProtoResponse {
    public static final int URI = 0x6D8F;

    public String token = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        AudioCommandDispatcher.putString(out, token);
    }

    @Override
    protected int bodySize() {
        // Only the token's encoded size, so size() is 8 plus sizeOf(token).
        return AudioCommandDispatcher.sizeOf(token);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        token = AudioCommandDispatcher.getString(in);
    }
}
