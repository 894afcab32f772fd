/*
 * Base of one connection: it holds the target, the optional proxy, the callback and the
 * key-exchange handler, plus read counters and step timestamps that subclasses fill in. close
 * delegates to the subclass's closeChannel.
 */
package app.net.tcp;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import app.sdk.core.base.crypto.key.ExchangeKeyHandler;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;

/**
 * One connection to a server, direct or through a proxy, with the times of its steps (elapsed
 * realtime ms) and the bytes it has read.
 */
public abstract class Link {
    /**
     * Shared by all links, so each link gets a distinct connId in creation order, starting at 1.
     */
    private static final AtomicInteger CONN_IDS = new AtomicInteger();

    public final InetSocketAddress remoteAddress;
    public final ProxyInfo proxy;
    public final LinkCallback callback;
    public final ExchangeKeyHandler exchangeKeyHandler;
    public final int connId = CONN_IDS.incrementAndGet();

    public long readBytes;
    public int recvCount;
    public long lastReadTime;
    public long connectStartTime;
    public long tcpConnectedTime;
    public long proxyConnectedTime;
    public long readyTime;

    public Link(InetSocketAddress remoteAddress, ProxyInfo proxy, LinkCallback callback,
            ExchangeKeyHandler exchangeKeyHandler) {
        this.remoteAddress = remoteAddress;
        this.proxy = proxy;
        this.callback = callback;
        this.exchangeKeyHandler = exchangeKeyHandler;
    }

    public void close() {
        closeChannel();
    }

    public abstract void closeChannel();
}
