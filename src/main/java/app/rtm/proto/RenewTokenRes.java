/*
 * Response that adds one int, tokenRemainSeconds, after resCode and seq, so its whole wire size is
 * 12 bytes.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.proto.ProtoResponse;

/** Answers RenewTokenReq with how long the new token stays valid. */
public class RenewTokenRes extends ProtoResponse {
    public static final int URI = 0x6C8F;

    /**
     * Seconds the token stays valid, decoded directly from a 4-byte int.
     */
    public int tokenRemainSeconds;

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putInt(tokenRemainSeconds);
    }

    @Override
    protected int bodySize() {
        return 4;
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        tokenRemainSeconds = in.getInt();
    }
}
