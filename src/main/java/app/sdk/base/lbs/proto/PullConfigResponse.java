/*
 * Response whose only body field is configData, one string after resCode and seq.
 */
package app.sdk.base.lbs.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoResponse;

/** Answers PullConfigRequest: the config as the server stores it (JSON text); 404 when there is none. */
public class PullConfigResponse extends ProtoResponse {
    public static final int URI = 0x6E8F;

    public String configData = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        AudioCommandDispatcher.putString(out, configData);
    }

    @Override
    protected int bodySize() {
        // The body is just the encoded string, so size() is 8 plus sizeOf(configData).
        return AudioCommandDispatcher.sizeOf(configData);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        configData = AudioCommandDispatcher.getString(in);
    }
}
