/*
 * Runnable that carries a link, a URI and a frame, and on run hands all three to the link's
 * manager.
 */
package app.sdk.core.base.net.lbs;

import java.nio.ByteBuffer;

import app.lbs.link.LbsTcpLink;

/** Hands one received frame from the selector thread to the link's sink. */
public class UriDataTask implements Runnable {
    private final LbsTcpLink link;
    private final int uri;
    private final ByteBuffer frame;

    public UriDataTask(LbsTcpLink link, int uri, ByteBuffer frame) {
        this.link = link;
        this.uri = uri;
        this.frame = frame;
    }

    @Override
    public void run() {
        // The manager may be null when the task runs; the frame is then dropped without any
        // callback.
        if (link.manager != null) {
            link.manager.onUriData(link, uri, frame);
        }
    }
}
