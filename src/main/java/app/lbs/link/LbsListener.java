/*
 * Receives link outcomes from LinkManager: whether a link is up, the autoRetry flag, and the
 * timings and address of each connect attempt.
 */
package app.lbs.link;

import java.net.InetSocketAddress;

/** Told when the LBS link comes up or gives up, and how the connect went. */
public interface LbsListener {
    void onLbsLinkConnect(boolean connected, boolean autoRetry);

    void onLinkConnectResult(boolean success, boolean isGoPublic, int linkResult, int linkCost, int proxyCost,
            int totalCost, boolean isUseProxy, InetSocketAddress address);
}
