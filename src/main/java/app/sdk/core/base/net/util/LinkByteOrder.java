/*
 * Holds little-endian order as one shared constant, the order Marshallable's buffers use.
 */
package app.sdk.core.base.net.util;

import java.nio.ByteOrder;

/** The byte order of everything on the link. */
public final class LinkByteOrder {
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    private LinkByteOrder() {
    }
}
