/*
 * Config fetch request that implements BaseRequest by hand: a seqId int, an appId string, an
 * sdkType byte, a configFlag short, then params as a string-to-string map. seq() and setSeq map
 * onto seqId, so sequence numbering works as it does for ProtoRequest subclasses. unmarshall turns
 * a short read into InvalidProtocolData.
 */
package app.sdk.base.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.audio2.AudioCommandDispatcher;
import app.proto.BaseRequest;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * Asks the server config of one kind ({@code configFlag}) for an app and SDK type, with the
 * client's parameters; answered by PullConfigResponse. {@code seqId} is the request's seq.
 */
public class PullConfigRequest implements BaseRequest {
    public static final int URI = 0x6E8E;

    public int seqId;
    public String appId = "";
    public byte sdkType;
    public short configFlag;
    /**
     * A HashMap, so entries are written in the map's iteration order, not in the order they were
     * put.
     */
    public Map<String, String> params = new HashMap<>();

    @Override
    public int uri() {
        return URI;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seq) {
        seqId = seq;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        AudioCommandDispatcher.putString(out, appId);
        out.put(sdkType);
        out.putShort(configFlag);
        return AudioCommandDispatcher.putMap(out, params, String.class);
    }

    @Override
    public int size() {
        // 4 bytes for seqId, 3 for the one-byte sdkType plus the two-byte configFlag, and the
        // encoded sizes of appId and params; for example, sizes of 10 and 20 give 37.
        return 4 + AudioCommandDispatcher.sizeOf(appId) + 3 + AudioCommandDispatcher.sizeOf(params);
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            appId = AudioCommandDispatcher.getString(in);
            sdkType = in.get();
            configFlag = in.getShort();
            // A fresh map before decoding, so entries from an earlier params never mix with the
            // decoded ones.
            params = new HashMap<>();
            AudioCommandDispatcher.getMap(in, params, String.class, String.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "PullConfigRequest{seqId=" + seqId + ",appId=" + appId + ",sdkType=" + sdkType + ",configFlag="
                + configFlag + ",params=" + params + "}";
    }
}
