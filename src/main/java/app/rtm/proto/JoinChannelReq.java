/*
 * Join request whose body, after seq, is five strings around one long, written and read in exactly
 * this order: appId, channelName, uid, userAccount, token, optionInfo. Each string goes through
 * AudioCommandDispatcher, so its width depends on its content.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoRequest;

/**
 * Asks to join channel {@code channelName} of app {@code appId} as {@code uid} (or, with uid 0,
 * as {@code userAccount}) with {@code token}; answered by JoinChannelRes.
 */
public class JoinChannelReq extends ProtoRequest {
    public static final int URI = 0x698E;

    public String appId = "";
    public String channelName = "";
    public long uid;
    public String userAccount = "";
    public String token = "";
    public String optionInfo = "";

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        AudioCommandDispatcher.putString(out, appId);
        AudioCommandDispatcher.putString(out, channelName);
        out.putLong(uid);
        AudioCommandDispatcher.putString(out, userAccount);
        AudioCommandDispatcher.putString(out, token);
        AudioCommandDispatcher.putString(out, optionInfo);
    }

    @Override
    protected int bodySize() {
        // 8 bytes are for the uid long between the strings; every other term is a string's encoded
        // size, so adding a field means changing this sum, marshallBody and unmarshallBody
        // together.
        return AudioCommandDispatcher.sizeOf(appId) + AudioCommandDispatcher.sizeOf(channelName) + 8
                + AudioCommandDispatcher.sizeOf(userAccount) + AudioCommandDispatcher.sizeOf(token)
                + AudioCommandDispatcher.sizeOf(optionInfo);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        appId = AudioCommandDispatcher.getString(in);
        channelName = AudioCommandDispatcher.getString(in);
        // A buffer too short for this long raises BufferUnderflowException, which
        // ProtoRequest.unmarshall turns into InvalidProtocolData.
        uid = in.getLong();
        userAccount = AudioCommandDispatcher.getString(in);
        token = AudioCommandDispatcher.getString(in);
        optionInfo = AudioCommandDispatcher.getString(in);
    }

    @Override
    public String toString() {
        // token and optionInfo are left out of the printed form.
        return "JoinChannelReq{seq=" + seq + ",appId=" + appId + ",channelName=" + channelName + ",uid=" + uid
                + ",userAccount=" + userAccount + "}";
    }
}
