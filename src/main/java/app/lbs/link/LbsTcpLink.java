/*
 * Drives one TcpLink for LBS. connect checks the network and picks the target; when
 * SdkConfig.testConfig is enabled it uses a fixed test endpoint with no proxy. It then fills the
 * session-stat entry, builds the TcpLink and starts a non-blocking SocketChannel connect that is
 * registered with LinkStateHelper. The TcpLink reports back through LinkCallback. onConnected
 * records timing costs and, on the main handler, offers this object as LinkManager.selectedLink.
 * onProxyConnected stores the proxy address per network key in StatHelper. The closed flag only
 * goes from false to true.
 */
package app.lbs.link;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import app.log.LogUtil;
import app.data.MainThreadHandler;
import app.data.NetworkUtils;
import sdk.device.SdkConfig;
import app.core.sdk.net.config.LinkConstants;
import app.core.sdk.net.lbs.LbsConfig;
import app.core.sdk.net.lbs.LbsEventSink;
import app.core.sdk.net.lbs.helper.StatHelper;
import app.core.sdk.net.lbs.stat.session.SessionStat;
import app.core.sdk.net.lbs.stat.session.SessionStatManager;
import app.net.tcp.Link;
import app.net.tcp.LinkCallback;
import app.net.tcp.LinkStateHelper;
import app.net.tcp.TcpLink;
import app.core.sdk.net.util.AddressUtils;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.Log;

/**
 * 每一个链路对象对应唯一的{@link TcpLink}
 * <p>
 * 唯一链路对应的LBS 链接状态
 */
public class LbsTcpLink implements LinkCallback {
    /**
     * Replaced on every connect call; stays null until the first one.
     */
    public Link link = null;
    public InetSocketAddress remoteAddress = null;
    public ProxyInfo proxyInfo = null;
    public Context context = null;
    public LinkManager linkManager = null;
    public LbsConfig lbsConfig;
    public final Handler handler;
    public StatHelper statHelper;
    public LbsEventSink manager;

    /**
     * Once set by close it is never cleared, so later close calls and any pending selection task
     * do nothing.
     */
    public boolean closed = false;

    /**
     * Volatile because onConnected writes it from the link's callback, which posts to the main
     * handler, while isConnected may be read from other threads.
     */
    private volatile boolean connected = false;

    //Statistics

    public String connKey;

    public long startTime = 0L;
    /**
     * These three costs are set only in onConnected, each clamped to zero when the difference is
     * negative.
     */
    public long connectCost = 0L; // tcp链路连接耗时
    public long proxyCost = 0L; // proxy链路耗时
    public long totalCost = 0L; // 连接建立到就绪的耗时

    public SessionStatManager sessionStatManager;


    public LbsTcpLink(Context context, LinkManager linkManager, LbsConfig config, StatHelper statHelper, byte linkType, String connKey, SessionStatManager sessionStatManager, long startTime) {
        handler = MainThreadHandler.getInstance();
        this.context = context;
        this.linkManager = linkManager;
        lbsConfig = config;
        this.statHelper = statHelper;
        this.startTime = startTime;
        this.connKey = connKey;
        this.sessionStatManager = sessionStatManager;
    }

    /**
     * Returns true once a non-blocking connect has been started, not when the link is up; success
     * is reported later through onConnected. It returns false when there is no network or when
     * opening the channel throws.
     */
    public boolean connect(InetSocketAddress remoteAddress, ProxyInfo proxyInfo) {
        // check network
        if (!NetworkUtils.isNetworkConnected(context)) {
            Log.w("tobsdk-net-lbs", "network not available when lbs.connect");
            return false;
        }
        // In test mode an empty ip or a port of zero or less falls back to the built-in defaults.
        if (SdkConfig.testConfig.enabled) {
            String targetIP = SdkConfig.testConfig.ip;
            if (TextUtils.isEmpty(SdkConfig.testConfig.ip))
                targetIP = "203.0.113.10";
            int targetPort = SdkConfig.testConfig.port;
            if (SdkConfig.testConfig.port <= 0)
                targetPort = 7230;
            // 设置目标目址到测试环境
            this.remoteAddress = new InetSocketAddress(targetIP, targetPort);
            // 连接测试环境时不使用代理
            proxyInfo = null;
        } else {
            this.remoteAddress = remoteAddress;
        }
        // The proxy is stored after the test override, so proxyInfo and remoteAddress always
        // describe the target actually used.
        this.proxyInfo = proxyInfo;

        // These are static fields, so every link created afterwards sees the same values.
        LinkConstants.version = 1;
        LinkConstants.subVersion = 1828;

        TcpNativeExchangeKeyImpl exchangeKey = new TcpNativeExchangeKeyImpl();
        SessionStatManager sessionStatManager = this.sessionStatManager;

        byte type = 3;

        // A missing session stat or stat item is only logged; the connection attempt goes ahead
        // without stats.
        String key = sessionStatManager.getSessionKey(connKey);
        SessionStat sessionStat = sessionStatManager.sessionStats.get(key);

        if (sessionStat == null) {
            Log.i("SessionStatManager", "markConnStart got null sessionStat, key is " + connKey + ", fg is " + sessionStatManager.foreground);
        } else {
            Log.d("SessionStatManager", "markConnStart " + connKey + ", " + this.remoteAddress + ", " + proxyInfo + ", " + type);

            SessionStat.StatItem statItem = sessionStatManager.getStatItem(sessionStat, connKey);

            if (statItem == null) {
                Log.e("SessionStatManager", "markConnStart got null statItem for " + connKey);
            } else {
                String httpModeLbsKey = "httpMode";
                String value = String.valueOf(0);
                if (!TextUtils.isEmpty(httpModeLbsKey) && !TextUtils.isEmpty(value))
                    statItem.extras.put(httpModeLbsKey, value);

                // The ip is recorded only for a resolved address, since an unresolved
                // InetSocketAddress has no InetAddress. The port is narrowed to a short, so port
                // 40000 is stored as -25536.
                if (this.remoteAddress != null && this.remoteAddress.getAddress() != null && this.remoteAddress.getAddress().getAddress() != null) {
                    statItem.ip = NetworkUtils.bytesToInt(this.remoteAddress.getAddress().getAddress());
                    statItem.port = (short) this.remoteAddress.getPort();
                }

                if (proxyInfo != null) {
                    statItem.proxyIp = proxyInfo.getProxyIp();
                }
                statItem.linkType = type;
                statItem.state = 2;
            }
        }
        // Reset before the new link exists, so isConnected reports false until this attempt's
        // onConnected.
        connected = false;
        link = new TcpLink(this.remoteAddress, proxyInfo, this, exchangeKey, "lbslink", this.sessionStatManager);
        int netType = NetworkUtils.getNetworkType(context);
        Log.i("tobsdk-net-lbs", "connecting to " + this.remoteAddress.toString() + ", proxy=" + (proxyInfo == null ? "null" : proxyInfo.toString()));

        TcpLink tcpLink = (TcpLink) link;
        Log.i("tobsdk-net-tcp", "TCP Connecting to: " + tcpLink.remoteAddress + " proxy=" + tcpLink.proxy + " connId = " + tcpLink.connId + ", linkkey=" + tcpLink.linkKey);
        // The timeout is armed before the socket is opened, so it covers the whole attempt,
        // including the failure paths below.
        tcpLink.scheduleTimeout(tcpLink.connectTimeout);
        // Base time for timeUse below and for the costs computed in onConnected.
        tcpLink.connectStartTime = SystemClock.elapsedRealtime();
        try {
            tcpLink.channel = SocketChannel.open();
            // With non-blocking mode, connect returns at once; completion is picked up through the
            // LinkStateHelper registration.
            tcpLink.channel.configureBlocking(false);
            tcpLink.channel.socket().setSoTimeout(tcpLink.readTimeout);
            tcpLink.channel.socket().setTcpNoDelay(true);
            // 有代理时连接代理地址
            InetSocketAddress address = tcpLink.proxy != null ? tcpLink.proxy.getSocketAddress() : tcpLink.remoteAddress;
            tcpLink.channel.connect(address);
            tcpLink.state = 1;
            // Cleared so no bytes left from earlier use of the buffer are read as part of this
            // connection.
            tcpLink.readBuffer.clear();
            LinkStateHelper.INSTANCE.register(tcpLink, 8);
            return true;
        } catch (Exception e) {
            int timeUse = (int) (SystemClock.elapsedRealtime() - tcpLink.connectStartTime);
            Log.e("tobsdk-net-tcp", "TCP connect to " + tcpLink.remoteAddress + " proxy=" + tcpLink.proxy + " failed, time use " + timeUse);
            tcpLink.closeChannel();
            if (tcpLink.linkListener != null) {
                tcpLink.linkListener.markConnError(tcpLink.linkKey, (byte) 10);
            }
            tcpLink.fail2(10, e.getMessage());
        } catch (AssertionError e) {
            int timeUse = (int) (SystemClock.elapsedRealtime() - tcpLink.connectStartTime);
            Log.e("tobsdk-net-tcp", "TCP connect to " + tcpLink.remoteAddress + " proxy=" + tcpLink.proxy + " failed, time use " + timeUse);
            tcpLink.closeChannel();
            if (tcpLink.linkListener != null) {
                tcpLink.linkListener.markConnError(tcpLink.linkKey, (byte) 11);
            }
            tcpLink.fail2(11, e.getMessage());
        }
        return false;
    }

    /**
     * Safe to call repeatedly; only the first call closes the underlying link.
     */
    public void close() {
        Log.d("tobsdk-net-lbs", "closeLink " + (remoteAddress == null ? "" : remoteAddress.toString()) + ", proxyInfo: " + proxyInfo +
                ", isClosed = " + closed);
        if (closed) {
            return;
        }
        closed = true;
        if (link != null) {
            link.close();
        }
    }

    /**
     * Reports true once the link has reported onConnected, whether or not a proxy is used.
     */
    public boolean isConnected() {
        return link != null && connected;
    }


    @Override
    public void onConnected(Link link) {
        Log.i("tobsdk-net-lbs", "connected to " + remoteAddress.toString() +
                ", proxyInfo: " + proxyInfo +
                ", conId : " + link.connId);

        connected = true;
        // For example, start 1000, TCP up at 1120 and ready at 1180 give connectCost 120 and
        // totalCost 60. A proxyConnectedTime below the start time, such as 0, makes proxyCost 0.
        long conntime = link.tcpConnectedTime - link.connectStartTime;
        connectCost = conntime < 0 ? 0 : conntime;

        long ptime = link.proxyConnectedTime - link.connectStartTime;
        proxyCost = ptime < 0 ? 0 : ptime;

        long codetime = link.readyTime - link.tcpConnectedTime;
        totalCost = codetime < 0 ? 0 : codetime;

        // closed is checked here and again inside the task, because close can run between posting
        // and execution.
        if (!closed) {
            // 在主线程里注册这个 link

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed) {
                        return;
                    }
                    boolean linkIsSelected = false;
                    //这一步为核心点-保证链接的池有这一个
                    synchronized (linkManager.lock) {
                        if (linkManager.selectedLink == null) {
                            linkManager.selectedLink = LbsTcpLink.this;
                            linkManager.selectedLink.manager = linkManager;
                            linkIsSelected = true;
                            //此处 配置 onConnected的选定对象-进行数据统计
                            linkManager.sessionStatManager.markConnResult(connKey, (byte) 5);
                            linkManager.linkListener.onLinkSelected(LbsTcpLink.this);
                        }
                    }
                    LogUtil.info("tobsdk-net-lbs", "BaseLbsLinkManager.onConnected " + LbsTcpLink.this + ", isSelected=" + linkIsSelected);
                }
            });
        }
    }

    @Override
    public void onProxyConnected(Link link) {
        // The proxy is read from this object's own link field, not from the callback argument.
        ProxyInfo proxyInfo = this.link.proxy;
        Log.i("tobsdk-net-lbs", "connected to proxy: " + proxyInfo);
        // Guarded by statHelper because proxyAddresses is shared. Keying by network means each
        // network remembers the last proxy that connected on it.
        synchronized (statHelper) {
            Log.i("tobsdk-net-proxy", "onProxyConnected " + proxyInfo);
            String networkKey = AddressUtils.getNetworkKey(statHelper.networkData);
            statHelper.proxyAddresses.put(networkKey, proxyInfo.getInetAddress());
        }
    }

    @Override
    public String toString() {
        if (remoteAddress != null) {
            return remoteAddress.toString() + ", proxyInfo: " + proxyInfo;
        } else {
            return super.toString();
        }
    }
}
