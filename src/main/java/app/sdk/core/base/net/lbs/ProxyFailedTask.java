/*
 * Runnable that, when run, passes the failed link to its linkManager's onLinkFailed; it holds the
 * link and nothing else.
 */
package app.sdk.core.base.net.lbs;

import app.lbs.link.LbsTcpLink;

/** Tells the link manager that one link (direct or through its proxy) has failed. */
public class ProxyFailedTask implements Runnable {
    private final LbsTcpLink link;

    public ProxyFailedTask(LbsTcpLink link) {
        this.link = link;
    }

    @Override
    public void run() {
        link.linkManager.onLinkFailed(link);
    }
}
