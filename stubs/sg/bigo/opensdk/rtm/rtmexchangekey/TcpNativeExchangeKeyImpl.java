/*
 * Stand-in for the maker's native key exchange and link cipher (not available here). It does no
 * encryption: there is no key packet, so a link goes straight to connected, and data passes as is.
 */
package sg.bigo.opensdk.rtm.rtmexchangekey;

import java.nio.ByteBuffer;

import app.sdk.core.base.crypto.key.ExchangeKeyHandler;

public class TcpNativeExchangeKeyImpl implements ExchangeKeyHandler {
    /** The client's key packet; none, so the link skips the exchange. */
    public ByteBuffer z() {
        return null;
    }

    /** Outgoing data (key packet or frame), unchanged. */
    public ByteBuffer y(ByteBuffer data) {
        return data;
    }

    /** Reads the server's key reply: 0, accepted. */
    public int x(ByteBuffer reply) {
        return 0;
    }

    /** Incoming data, unchanged. */
    public ByteBuffer z(ByteBuffer data) {
        return data;
    }
}
