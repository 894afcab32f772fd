/*
 * Template for responses: resCode comes first on the wire, then seq, then whatever a subclass
 * writes in marshallBody. The body hooks default to empty, so a response carrying only a result
 * code needs no overrides. Reading follows the same order, and truncated input becomes
 * InvalidProtocolData.
 */
package app.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

/** A response whose wire form is resCode, seq, then the fields of its body (none by default). */
public abstract class ProtoResponse extends BaseResponse {
    public int seq;

    @Override
    public int seq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    protected void marshallBody(ByteBuffer out) {
    }

    protected int bodySize() {
        return 0;
    }

    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // resCode is the first field here, while requests start with seq.
        out.putInt(resCode);
        out.putInt(seq);
        marshallBody(out);
        return out;
    }

    @Override
    public int size() {
        // Two ints, resCode and seq; with the empty default body the total is 8.
        return 8 + bodySize();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            resCode = in.getInt();
            seq = in.getInt();
            unmarshallBody(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{resCode=" + resCode + ",seq=" + seq + "}";
    }
}
