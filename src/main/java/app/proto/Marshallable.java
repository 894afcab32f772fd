/*
 * Common contract that lets any message part be written to and read from a ByteBuffer; a caller
 * can size the buffer from size() before calling marshall.
 */
package app.proto;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * A message part that writes itself into a little-endian buffer and reads itself back in the
 * same field order; size() is the exact number of bytes marshall writes.
 */
public interface Marshallable {
    ByteBuffer marshall(ByteBuffer out);

    int size();

    void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
