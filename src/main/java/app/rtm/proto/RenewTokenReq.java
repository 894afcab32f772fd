package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;

/** Hands the server a new token for the joined channel; answered by RenewTokenRes. */
public class RenewTokenReq extends ChannelUserReq {
    public static final int URI = 0x6C8E;

    public String token = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallExtra(ByteBuffer out) {
        AudioCommandDispatcher.putString(out, token);
    }

    @Override
    protected int extraSize() {
        return AudioCommandDispatcher.sizeOf(token);
    }

    @Override
    protected void unmarshallExtra(ByteBuffer in) {
        token = AudioCommandDispatcher.getString(in);
    }
}
