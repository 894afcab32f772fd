/*
 * Callbacks from a link: one for each complete frame together with its uri, or one when the link
 * fails.
 */
package app.core.sdk.net.lbs;

import java.nio.ByteBuffer;

import app.lbs.link.LbsTcpLink;

/** Takes what a link receives or suffers: one whole frame, or the link's failure. */
public interface LbsEventSink {
    void onUriData(LbsTcpLink link, int uri, ByteBuffer frame);

    void onLinkFailed(LbsTcpLink link);
}
