/*
 * Owns the LBS link lifecycle. connect starts a race over up to MAX_RACE candidate addresses; the
 * first link reported selected wins and the others are closed. Failures of a whole race, or of the
 * selected link, are reported to LbsManagerImpl. send records a request in sentRequests before
 * writing it, and onUriData later matches incoming frames to those requests by response uri, then
 * by seq. The link and request lists are guarded by lock, connected has its own monitor, and
 * listener calls are made outside lock.
 */
package app.lbs.link;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.device.SdkConfig;
import app.core.sdk.net.lbs.LbsConfig;
import app.core.sdk.net.lbs.LbsEventSink;
import app.core.sdk.net.lbs.helper.StatHelper;
import app.core.sdk.net.lbs.stat.session.SessionStatManager;
import app.core.sdk.net.util.AddressUtils;
import app.net.tcp.TcpLink;
import sg.bigo.opensdk.rtm.internal.lbs.NetworkData;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.Log;
import y.y.y.a.z.stat.StatHost;

/**
 * Finds and keeps the one LBS link: races a link to each of the first candidate addresses (the
 * last good one on this network, the configured ones, the cached ones), keeps the first that
 * connects and closes the rest, sends requests on it and hands each received frame to the request
 * it answers. Runs on the main thread, except what locks {@link #lock}.
 */
public class LinkManager implements LbsEventSink, StatHost {
    private static final String TAG = "tobsdk-net-lbs";
    /** Links raced at once. */
    private static final int MAX_RACE = 2;
    /** Failed connects in a row after which the manager counts as suspended (until the network changes). */
    public static final int MAX_RETRY = 3;

    /** Told on the main thread when a link has won the race. */
    public interface LinkListener {
        void onLinkSelected(LbsTcpLink link);
    }

    /**
     * Hands out increasing ids safely across threads, starting at 1; after Integer.MAX_VALUE they
     * wrap to negative values.
     */
    public static final class IdGenerator {
        public final AtomicInteger counter = new AtomicInteger();

        public int nextSeqId() {
            return counter.incrementAndGet();
        }
    }

    /** Whether a link is selected; readers lock it. */
    public static final class ConnectedState {
        public boolean isConnected;
    }

    /**
     * Guards selectedLink, connectingLinks and sentRequests. Closing links and calling the
     * listener happen after it is released.
     */
    public final Object lock = new Object();
    /**
     * The link requests go out on; while it is null, requests wait and connect is called.
     */
    public LbsTcpLink selectedLink;
    public final SessionStatManager sessionStatManager;
    public final IdGenerator idGenerator = new IdGenerator();
    public final ConnectedState connected = new ConnectedState();
    /**
     * Counts failed races in a row; a selected link resets it to 0, and isSuspended compares it
     * with MAX_RETRY.
     */
    public int retryCount;
    public final LinkListener linkListener = new LinkListener() {
        @Override
        public void onLinkSelected(LbsTcpLink link) {
            LinkManager.this.onLinkSelected(link);
        }
    };

    private final Context context;
    private final LbsConfig config;
    private final LbsManagerImpl lbsManager;
    private final NetworkData networkData;
    private final StatHelper statHelper;
    /**
     * Links of the race in progress; empty when no race runs, which lets connect start a new one.
     */
    private final List<LbsTcpLink> connectingLinks = new ArrayList<>();
    /**
     * Requests sent and not yet answered or finished; onUriData searches it by response uri.
     */
    private final List<LbsRequest> sentRequests = new ArrayList<>();
    /**
     * Stat session of the current race; each raced link gets it with its candidate index appended,
     * such as "#0".
     */
    private String connectSession;
    private long connectStartTime;

    public LinkManager(Context context, LbsConfig config, LbsManagerImpl lbsManager, NetworkData networkData,
            StatHelper statHelper, SessionStatManager sessionStatManager) {
        this.context = context;
        this.config = config;
        this.lbsManager = lbsManager;
        this.networkData = networkData;
        this.statHelper = statHelper;
        this.sessionStatManager = sessionStatManager;
    }

    public boolean isLinkReady() {
        synchronized (lock) {
            return selectedLink != null;
        }
    }

    public boolean isSuspended() {
        return retryCount >= MAX_RETRY;
    }

    /** Starts racing links unless one is selected or a race is on; requestType names the session. */
    public void connect(int requestType) {
        synchronized (lock) {
            // Only one race at a time: calling connect while connecting or connected does nothing,
            // so callers may call it freely.
            if (selectedLink != null || !connectingLinks.isEmpty()) {
                return;
            }
            connectSession = sessionStatManager.createStat(requestType);
            connectStartTime = SystemClock.elapsedRealtime();
            List<Pair<InetSocketAddress, ProxyInfo>> candidates = candidates();
            // Stops once MAX_RACE links are live. With candidates A, B, C where A fails at once, A
            // is dropped and B and C are raced.
            for (int i = 0; i < candidates.size() && connectingLinks.size() < MAX_RACE; i++) {
                LbsTcpLink link = new LbsTcpLink(context, this, config, statHelper, (byte) 3,
                        connectSession + "#" + i, sessionStatManager, connectStartTime);
                connectingLinks.add(link);
                if (!link.connect(candidates.get(i).first, candidates.get(i).second)) {
                    // a link that failed at once may still post its failure: it is no longer tracked
                    connectingLinks.remove(link);
                    link.close();
                }
            }
            Log.i(TAG, "connect: " + connectingLinks.size() + " links of " + candidates.size() + " candidates");
            // The failure report below is reached only when no link could even start. It runs
            // after the lock is released because it calls the manager.
            if (!connectingLinks.isEmpty()) {
                return;
            }
        }
        onConnectFailed(null);
    }

    /**
     * Order matters, since only the first candidates race. Example: last good A, config [B],
     * defaults [A, C] gives A, B, C, and the race takes A and B. Duplicates among the other
     * sources are not removed.
     */
    private List<Pair<InetSocketAddress, ProxyInfo>> candidates() {
        List<Pair<InetSocketAddress, ProxyInfo>> list = new ArrayList<>();
        // Copied because the default and backup addresses are appended to it below.
        List<InetSocketAddress> addresses = new ArrayList<>(config.getLbsAddresses());
        if (SdkConfig.testConfig.enabled) {
            // every link goes to the test server then (LbsTcpLink), so one is enough
            list.add(new Pair<InetSocketAddress, ProxyInfo>(null, null));
            return list;
        }
        Pair<InetSocketAddress, ProxyInfo> last =
                networkData.getLastSuccessLbsAddress(AddressUtils.getNetworkKey(networkData));
        // A saved pair without an address is ignored.
        if (last != null && last.first != null) {
            list.add(last);
        }
        addresses.addAll(networkData.getDefaultLbsAddresses());
        addresses.addAll(networkData.getBackupLbsAddresses());
        for (InetSocketAddress address : addresses) {
            if (last == null || !address.equals(last.first)) {
                list.add(new Pair<InetSocketAddress, ProxyInfo>(address, null));
            }
        }
        return list;
    }

    private void onLinkSelected(LbsTcpLink link) {
        // Losers are collected under the lock but closed after it is released.
        List<LbsTcpLink> losers = new ArrayList<>();
        synchronized (lock) {
            for (LbsTcpLink other : connectingLinks) {
                if (other != link) {
                    losers.add(other);
                }
            }
            connectingLinks.clear();
        }
        for (LbsTcpLink other : losers) {
            other.close();
        }
        synchronized (connected) {
            connected.isConnected = true;
        }
        retryCount = 0;
        // The winning socket's local address is recorded in statHelper, but only when the channel
        // exists.
        TcpLink tcpLink = (TcpLink) link.link;
        if (tcpLink.channel != null) {
            Socket socket = tcpLink.channel.socket();
            InetAddress local = socket.getLocalAddress();
            statHelper.networkAddress = local == null ? null : local.getAddress();
        }
        // Links to the test server are not saved as this network's last good address.
        if (!SdkConfig.testConfig.enabled) {
            networkData.saveSuccessLbsAddress(AddressUtils.getNetworkKey(networkData), link.remoteAddress, link.link.proxy);
        }
        // Reports stat result 0 for success; onConnectFailed reports 1 for the same session.
        sessionStatManager.reportStat(connectSession, 0);
        Log.i(TAG, "link selected " + link);
        lbsManager.onLinkConnectResult(true, false, 0, (int) link.connectCost, (int) link.proxyCost,
                (int) (SystemClock.elapsedRealtime() - connectStartTime), link.proxyInfo != null, link.remoteAddress);
        lbsManager.onLbsLinkConnect(true, false);
    }

    @Override
    public void onLinkFailed(LbsTcpLink link) {
        // A failing link is either the selected one, which is then lost, or a member of the race.
        boolean wasSelected;
        boolean raceLost;
        synchronized (lock) {
            wasSelected = selectedLink == link;
            if (wasSelected) {
                selectedLink = null;
            }
            // Only the last race member to fail, with nothing selected, loses the race. Example: A
            // and B race and A fails: B is still connecting, so nothing is reported. Then B fails:
            // the list is empty and the race is lost.
            raceLost = connectingLinks.remove(link) && connectingLinks.isEmpty() && selectedLink == null;
        }
        // Closed in every case, including a link that is no longer tracked, such as one dropped
        // from the race at once in connect.
        link.close();
        if (wasSelected) {
            Log.w(TAG, "selected link lost " + link);
            synchronized (connected) {
                connected.isConnected = false;
            }
            lbsManager.onLbsLinkConnect(false, false);
        } else if (raceLost) {
            onConnectFailed(link);
        }
    }

    private void onConnectFailed(LbsTcpLink last) {
        // Three failed races in a row (MAX_RETRY) make isSuspended true until a selected link
        // resets the count.
        retryCount++;
        Log.w(TAG, "connect failed, retryCount=" + retryCount);
        sessionStatManager.reportStat(connectSession, 1);
        // When no link could start, last is null, so the report carries no address and no proxy
        // flag.
        lbsManager.onLinkConnectResult(false, false, 1, 0, 0,
                (int) (SystemClock.elapsedRealtime() - connectStartTime), last != null && last.proxyInfo != null,
                last == null ? null : last.remoteAddress);
        lbsManager.onLbsLinkConnect(false, true);
    }

    /** Closes every link; with {@code autoRetry} the requests waiting for a link keep waiting. */
    public void resetLinks(boolean autoRetry) {
        List<LbsTcpLink> links = new ArrayList<>();
        synchronized (lock) {
            links.addAll(connectingLinks);
            connectingLinks.clear();
            if (selectedLink != null) {
                links.add(selectedLink);
                selectedLink = null;
            }
        }
        synchronized (connected) {
            connected.isConnected = false;
        }
        for (LbsTcpLink link : links) {
            link.close();
        }
        // The listener hears only if a link was actually closed, and it receives the inverse of
        // autoRetry.
        if (!links.isEmpty()) {
            lbsManager.onLbsLinkConnect(false, !autoRetry);
        }
    }

    /** Sends the frame of {@code request} on the selected link and waits for its answer. */
    boolean send(LbsRequest request, ByteBuffer frame) {
        TcpLink tcpLink;
        synchronized (lock) {
            if (selectedLink == null) {
                return false;
            }
            tcpLink = (TcpLink) selectedLink.link;
            // Registered before the bytes are written, so an answer arriving quickly on another
            // thread finds the request.
            sentRequests.add(request);
        }
        // The frame passes through the link's key-exchange handler before the raw send. A null
        // result or a negative doSend means failure; the request stays listed until finish removes
        // it.
        ByteBuffer out = ((TcpNativeExchangeKeyImpl) tcpLink.exchangeKeyHandler).y(frame);
        return out != null && tcpLink.doSend(out) >= 0;
    }

    void forget(LbsRequest request) {
        synchronized (lock) {
            sentRequests.remove(request);
        }
    }

    @Override
    public void onUriData(LbsTcpLink link, int uri, ByteBuffer frame) {
        // Candidates are copied under the lock but offered the frame after it is released, because
        // onResponse runs operation code.
        List<LbsRequest> waiting = new ArrayList<>();
        synchronized (lock) {
            for (LbsRequest request : sentRequests) {
                if (request.responseUri() == uri) {
                    waiting.add(request);
                }
            }
        }
        for (LbsRequest request : waiting) {
            // The first request that accepts the frame ends the search; no other request sees it.
            if (request.onResponse(frame)) {
                forget(request);
                return;
            }
        }
        // Also reached when every waiting request rejected the frame, for example on a seq
        // mismatch or a decode error.
        Log.w(TAG, "no request waits for uri=" + uri + ", len=" + frame.limit());
    }
}
