/*
 * Picks TCP timeouts from one shared flag in LinkConstants: 10000 ms for both normally, and 15000
 * ms for connect and 20000 ms for read once the flag is set.
 */
package app.sdk.core.base.net;

import app.core.sdk.net.config.LinkConstants;

/** TCP connect and read timeouts in ms; longer once key exchanges have kept timing out. */
public final class TimeoutConfig {
    private TimeoutConfig() {
    }

    public static int getConnectTimeout() {
        return LinkConstants.connectTimeoutReached ? 15000 : 10000;
    }

    public static int getReadTimeout() {
        return LinkConstants.connectTimeoutReached ? 20000 : 10000;
    }
}
