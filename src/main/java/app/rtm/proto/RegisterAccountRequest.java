/*
 * Request that implements BaseRequest directly instead of extending ProtoRequest, yet writes the
 * same layout: sequence as an int, then appId and userAccount as strings. It keeps its own seq
 * field, named sequence, and a mutable uri field. It also turns a short read into
 * InvalidProtocolData itself.
 */
package app.rtm.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.BaseRequest;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** Asks the server to bind a user account of an app to a uid; answered by RegisterAccountResponse. */
public class RegisterAccountRequest implements BaseRequest {
    public static final int URI = 5416;

    /**
     * uri() returns this field, not the constant, so assigning it changes the URI the request is
     * sent under; it starts at 5416.
     */
    public int uri = URI;
    public int sequence;
    public String appId = "";
    public String userAccount = "";

    @Override
    public int uri() {
        return uri;
    }

    @Override
    public int seq() {
        return sequence;
    }

    @Override
    public void setSeq(int seq) {
        sequence = seq;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(sequence);
        AudioCommandDispatcher.putString(out, appId);
        return AudioCommandDispatcher.putString(out, userAccount);
    }

    @Override
    public int size() {
        // 4 bytes for the sequence int plus both strings' encoded sizes; for example, sizes of 10
        // and 14 give 28.
        return 4 + AudioCommandDispatcher.sizeOf(appId) + AudioCommandDispatcher.sizeOf(userAccount);
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            sequence = in.getInt();
            appId = AudioCommandDispatcher.getString(in);
            userAccount = AudioCommandDispatcher.getString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "RegisterAccountRequest{seq=" + sequence + ",appId=" + appId + ",userAccount=" + userAccount + "}";
    }
}
