/*
 * Receives a link's connection milestones, each with the link that reached it.
 */
package app.net.tcp;

/** Told when a link is ready for data, and when its proxy has accepted it. */
public interface LinkCallback {
    void onConnected(Link link);

    void onProxyConnected(Link link);
}
