/*
 * Static volatile values that threads share without locking; the private constructor prevents
 * instances.
 */
package app.core.sdk.net.config;

/** Protocol version the links announce, and whether key exchanges keep timing out (set by TcpLink). */
public final class LinkConstants {
    public static volatile int version;
    public static volatile int subVersion;
    public static volatile boolean connectTimeoutReached;

    private LinkConstants() {
    }
}
