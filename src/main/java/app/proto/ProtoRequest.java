/*
 * Template for requests: marshall writes the 4-byte seq and then calls marshallBody, size adds 4
 * to bodySize, and unmarshall reads seq before unmarshallBody. Subclasses therefore describe only
 * their own fields, and their three body methods must agree on field order and byte count.
 */
package app.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

/** A request whose wire form is its seq, then the fields of its body. */
public abstract class ProtoRequest implements BaseRequest {
    public int seq;

    @Override
    public int seq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    protected abstract void marshallBody(ByteBuffer out);

    protected abstract int bodySize();

    protected abstract void unmarshallBody(ByteBuffer in) throws InvalidProtocolData;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seq);
        marshallBody(out);
        return out;
    }

    @Override
    public int size() {
        // 4 is the int seq; for example, a body of 16 bytes gives 20.
        return 4 + bodySize();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seq = in.getInt();
            unmarshallBody(in);
        } catch (BufferUnderflowException e) {
            // A short read anywhere in seq or the body reaches callers as the protocol error
            // rather than the runtime underflow.
            throw new InvalidProtocolData(e);
        }
    }
}
