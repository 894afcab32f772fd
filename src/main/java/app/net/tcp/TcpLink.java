/*
 * Drives one non-blocking TCP connection from connect, through an optional SOCKS5 proxy handshake
 * and an optional key exchange, to length-prefixed packet traffic. The NioHandler callbacks
 * onConnected, onRead and onWrite feed it, and onReceive dispatches on the integer state. Each
 * handshake step arms connectTimeoutTask on the handler with readTimeout, and the next reply
 * cancels it. Outgoing data goes through doSend, which parks unsent bytes in pendingSendBuffer
 * under sendLock. Every failure ends in fail2, which may record the proxy as failed, closes the
 * channel through closeChannel and posts ProxyFailedTask to the callback's handler.
 */
package app.net.tcp;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.Log;

import app.core.sdk.net.config.LinkConstants;
import app.sdk.core.base.crypto.key.ExchangeKeyHandler;
import app.sdk.core.base.net.TimeoutConfig;
import app.lbs.link.LbsTcpLink;
import app.sdk.core.base.net.lbs.ProxyFailedTask;
import app.sdk.core.base.net.lbs.UriDataTask;
import app.core.sdk.net.lbs.helper.StatHelper;
import app.core.sdk.net.lbs.stat.session.SessionStatManager;
import app.sdk.core.base.net.util.LinkByteOrder;
import app.core.sdk.net.util.AddressUtils;
import app.data.MainThreadHandler;
import app.audio2.AudioCommandDispatcher;

public class TcpLink extends Link implements NioHandler {
    private static final String TAG = "tobsdk-net-tcp";
    /**
     * Caps sendItems at 256 entries when a packet is merged behind pending bytes; a direct send
     * trims one entry whenever the history already holds 128 or more.
     */
    private static final int MAX_SIZE = 256;
    /**
     * failedSendQueues keeps at most this many histories; when a fifth one arrives, the oldest is
     * dropped.
     */
    private static final int MAX_SEND_FAIL_ITEMS = 4;
    /**
     * The largest remainder, 10240 bytes, that doSend will park after a partial write; a larger
     * remainder fails the link with code 8.
     */
    private static final int MAX_SEND_BUFFER_OVERFLOW = 10 * 1024;
    /**
     * Growth step for recvBuffer: when it has to grow, its new capacity is a whole multiple of
     * 8192 bytes.
     */
    private static final int PACK_BUFFER_SIZE = 8 * 1024;
    // TcpLink state

    private static final int NONE = 0;

    // exchange cmd any proxy
    private static final int SOCKS5_EXCHANGE = 2;

    // authenticate proxy
    private static final int SOCKS5_AUTH = 3;

    // send connect cmd
    private static final int SOCKS5_CONNECT = 4;

    // receive crypt key
    private static final int WAIT_KEY = 5;

    // tcp is connected
    private static final int TCP_CONNECTED = 6;

    // channel closed
    private static final int DISABLED = 7;

    /**
     * Shared by every TcpLink. It stores the sendItems list object of each link whose partial
     * write overflowed; contains() compares lists element by element, so a history equal to one
     * already stored is not added again.
     */
    public static LinkedList<LinkedList<SendItem>> failedSendQueues = new LinkedList<>();

    // tcp channel
    public SocketChannel channel;
    /**
     * Scratch buffer for a single channel read; it is cleared before every read, so it never
     * carries bytes from one read to the next.
     */
    public ByteBuffer readBuffer = ByteBuffer.allocate(8 * 1024);
    /**
     * Collects bytes until whole packets are present. Between calls it stays in write mode, with
     * position equal to the bytes held, and onReceive replaces it with a larger buffer when an
     * incoming chunk does not fit.
     */
    public ByteBuffer recvBuffer = ByteBuffer.allocate(32 * 1024);
    /**
     * Guards pendingSendBuffer and sendItems, which both doSend and onWrite touch.
     */
    public final Object sendLock = new Object();
    /**
     * Bytes still waiting to be written, held in read mode; null means nothing is pending.
     * closeChannel drops them.
     */
    public ByteBuffer pendingSendBuffer;
    /**
     * Read once from TimeoutConfig at construction, so a later config change does not affect a
     * link that already exists.
     */
    public final int connectTimeout;
    /**
     * The delay armed for every handshake step: proxy greeting, auth, CONNECT and each
     * key-exchange round. It is also read only once.
     */
    public final int readTimeout;
    public Handler handler = MainThreadHandler.getInstance();

    /**
     * Handshake states are only ever assigned in increasing order, apart from the repeat of
     * WAIT_KEY during key retries. That keeps tests such as state < TCP_CONNECTED and state <
     * SOCKS5_CONNECT meaningful. DISABLED is the highest value, so a closed link never counts as
     * still connecting.
     */
    public int state = NONE;
    /**
     * Recent outgoing packets with send time, uri, length and whether they had to wait. doSend
     * fills it under sendLock.
     */
    public LinkedList<SendItem> sendItems = new LinkedList<>();

    // 记录读超时次数
    public static final AtomicInteger readTimeoutCount = new AtomicInteger(0);

    /**
     * Describes one packet handed to doSend, kept in sendItems.
     */
    public static class SendItem {
        public long timeMillis; // send time
        public int uri;            // pack uri
        public int length;         // pack packet length
        /**
         * Set when the packet was merged behind pending bytes, or when its write completed only in
         * part.
         */
        public boolean blocked;    // 是否被阻塞

        @Override
        public String toString() {
            // The uri is printed as unsigned 32-bit, so values with the top bit set do not show as
            // negative.
            return "SendItem{" +
                    "time=" + timeMillis +
                    ", uri=" + (uri & 0xffffffffL) +
                    ", len=" + length +
                    ", blocked=" + blocked +
                    '}';
        }
    }

    /**
     * May be null, so every recordStep and recordError call is guarded. On most failure paths the
     * byte recorded equals the code passed to fail2.
     */
    @Nullable public SessionStatManager linkListener;
    /**
     * Identifies this link in log lines and in every linkListener call.
     */
    public String linkKey;

    /**
     * Runs after the delay of the latest scheduleTimeout unless a reply cancels it first.
     */
    public Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // readTimeoutCount is static, so it counts timeouts during key exchange across all
            // links. Any data received in WAIT_KEY resets it to 0. Example: three such timeouts in
            // a row set LinkConstants.connectTimeoutReached and start the count again from 0.
            if (TcpLink.this.state == WAIT_KEY) {
                int timeCount = readTimeoutCount.incrementAndGet();
                if (timeCount >= 3) {
                    LinkConstants.connectTimeoutReached = true;
                    readTimeoutCount.set(0);
                }
            }
            // Only a link that is still handshaking is failed. A connected or DISABLED link
            // ignores a stale timeout.
            if (TcpLink.this.state < TCP_CONNECTED) {
                Log.e(TAG, "TCP connecting timeout " + remoteAddress);
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 101);
                }
                fail2(0, null);
            }
        }
    };
    /**
     * Set when the read side fails or the peer ends the stream; nothing here clears it.
     */
    public AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Any non-null callback must be an LbsTcpLink, and any non-null exchangeKeyHandler a
     * TcpNativeExchangeKeyImpl, because later code casts both without checking.
     */
    public TcpLink(InetSocketAddress address, ProxyInfo info,
            @Nullable LinkCallback callback,
            ExchangeKeyHandler exchangeKeyHandler,
            String linkKey, @Nullable SessionStatManager linkListener) {
        super(address, info, callback, exchangeKeyHandler);
        this.connectTimeout = TimeoutConfig.getConnectTimeout();
        this.readTimeout = TimeoutConfig.getReadTimeout();
        this.linkKey = linkKey;
        this.linkListener = linkListener;
    }

    /**
     * Removing the task first keeps at most one pending timeout per link. Each handshake step
     * therefore restarts the clock instead of stacking timers.
     */
    public final void scheduleTimeout(long timeout) {
        handler.removeCallbacks(connectTimeoutTask);
        handler.postDelayed(connectTimeoutTask, timeout);
    }

    public final void cancelTimeout() {
        // The handler is copied to a local so the null check and the removal use the same
        // reference.
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * Returns true when the next handshake step has started or the link is ready. It returns false
     * after a failure, and also when finishConnect reports the connection still in progress; in
     * that case the link is not failed and the connect timeout stays armed.
     */
    @Override
    public boolean onConnected() {
        try {
            // A channel that is not in the connection-pending state at this point is treated as
            // failure code 12.
            if (channel.isConnectionPending()) {
                if (channel.finishConnect()) {
                    ByteBuffer exchangeKey = null;
                    Log.i(TAG, "TCP Connected to: " + remoteAddress + " proxy=" + proxy
                            + " connId = " + connId + ", linkkey=" + linkKey);
                    // The connect timeout is cancelled before any per-step read timeout is armed.
                    cancelTimeout();
                    tcpConnectedTime = SystemClock.elapsedRealtime();
                    // With a proxy, the key exchange waits until the SOCKS5 CONNECT reply arrives
                    // in onReceive.
                    if (proxy != null) {
                        if (linkListener != null) {
                            linkListener.recordStep(linkKey, (byte) 3);
                        }
                        sendSocksGreeting();
                        state = SOCKS5_EXCHANGE;
                        scheduleTimeout(readTimeout);
                        return true;
                    } else if (exchangeKeyHandler != null) {
                        try {
                            // The outcome of z() picks the path. An exception fails the link with
                            // code 6, a non-null result leads to WAIT_KEY, and null falls through
                            // to treating the link as connected.
                            exchangeKey = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).z();
                        } catch (Exception e) {
                            Log.e(TAG, "TCP getCryptKey failed connId = " + connId + ", linkkey=" + linkKey, e);
                            fail2(6, e.getMessage());
                            if (linkListener != null) {
                                linkListener.recordError(linkKey, (byte) 6);
                            }
                            return false;
                        }
                        if (exchangeKey != null) {
                            // State and timeout are set before the send, so a reply arriving after
                            // the write is handled as the key reply.
                            state = WAIT_KEY;
                            scheduleTimeout(readTimeout);
                            if (linkListener != null) {
                                linkListener.recordStep(linkKey, (byte) 4);
                            }
                            Log.i(TAG, "send exchangekey to server, connId = " + connId
                                    + " kReadTimeout is " + readTimeout);
                            // 到此处说明 exchangeKey 不为空
                            if (exchangeKeyHandler != null) {
                                exchangeKey = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).y(exchangeKey);
                            }
                            // The result of doSend is not checked. If the bytes do not go out, the
                            // read timeout just armed ends the link.
                            doSend(exchangeKey);
                            return true;
                        }
                    }
                    // Reached without a proxy when there is no exchangeKeyHandler or z() returned
                    // null; the link can be used at once.
                    state = TCP_CONNECTED;
                    if (callback != null) {
                        readyTime = SystemClock.elapsedRealtime();
                        ((LbsTcpLink) callback).onConnected(this);
                    }
                    return true;
                } else {
                    Log.e(TAG, "TCP still connecting..." + remoteAddress + " proxy=" + proxy
                            + " connId = " + connId + ", linkkey=" + linkKey);
                }
            } else {
                Log.e(TAG, "TCP is not in connection pending state.");
                cancelTimeout();
                fail2(12, null);
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 12);
                }
                return false;
            }
        } catch (IOException e) {
            String text = "TCP onConnected exception  connId = " + connId + ", linkkey=" + linkKey;
            Log.e(TAG, text, e);
            cancelTimeout();
            fail2(10, e.getMessage());
        } catch (NoConnectionPendingException e) {
            String text = "TCP onConnected exception  connId = " + connId + ", linkkey=" + linkKey;
            Log.e(TAG, text, e);
            cancelTimeout();
            fail2(10, e.getMessage());
        } catch (NullPointerException e) {
            String text = "TCP onConnected exception  connId = " + connId + ", linkkey=" + linkKey;
            Log.e(TAG, text, e);
            cancelTimeout();
            fail2(10, e.getMessage());
        }
        return false;
    }

    @Override
    public void onRead() {
        // closeChannel sets channel to null, so a read event for a link that is already closed is
        // only logged.
        if (channel == null) {
            Log.e(TAG, "TCP trying to read null channel " + remoteAddress
                    + " proxy=" + proxy + " connId = " + connId + ", linkkey=" + linkKey);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        try {
            readBuffer.clear();
            // A read of 0 bytes takes the same branch as end of stream (-1) and fails the link
            // with code 1.
            int bytes = channel.read(readBuffer);
            if (bytes > 0) {
                now = SystemClock.elapsedRealtime();
                readBytes += bytes;
                readBuffer.flip();
                // onReceive gets the flipped readBuffer, so it sees exactly the bytes of this
                // read.
                onReceive(readBuffer);
            } else {
                Log.e(TAG, "TCP read -1, server close conn: " + remoteAddress
                        + " proxy=" + proxy + ", linkkey=" + linkKey);
                closed.set(true);
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 1);
                }
                fail2(1, null);
            }
        } catch (IOException e) {
            String text = "TCP onRead exception @" + remoteAddress + " proxy=" + proxy
                    + ", linkkey=" + linkKey;
            Log.e(TAG, text, e);
            closed.set(true);
            if (linkListener != null) {
                linkListener.recordError(linkKey, (byte) 2);
            }
            fail2(2, e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "TCP onRead exception @" + remoteAddress + " proxy=" + proxy
                    + ", linkkey=" + linkKey, e);
        }
    }

    @Override
    public void onWrite() {
        ByteBuffer buffer = null;
        synchronized (sendLock) {
            buffer = pendingSendBuffer;
            if (buffer == null) {
                return;
            }
        }
        Log.i(TAG, "onWrite send buffer, len:" + buffer.capacity());
        doSend(null);
    }

    /**
     * Handles one chunk according to state. The handshake branches read fixed fields straight from
     * buffer, so they assume each proxy reply arrives whole in a single read.
     */
    public final void onReceive(ByteBuffer buffer) {
        if (state == SOCKS5_EXCHANGE) {
            cancelTimeout();
            buffer.get(); // version
            // The second byte of the greeting reply is the method the proxy chose; 0xff fails the
            // link with code 5.
            byte method = buffer.get();
            lastReadTime = SystemClock.elapsedRealtime();
            boolean success = true;
            if (method == (byte) 0xff) { // none acceptable
                Log.e(TAG, "TCP socks5 exchange cmd failed connId = " + connId);
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 5);
                }
                fail2(5, null);
                success = false;
            }

            if (!success) {
                return;
            }

            // With auth enabled, the username/password step comes next. Otherwise the proxy is
            // ready and CONNECT goes out at once.
            if (proxy.isAuthEnabled()) {
                sendSocksAuth();
                state = SOCKS5_AUTH;
                scheduleTimeout(readTimeout);
            } else {
                // proxyConnectedTime is set and onProxyConnected is called both here and after a
                // successful auth, so it happens once per handshake on either path.
                proxyConnectedTime = SystemClock.elapsedRealtime();
                if (callback != null) {
                    ((LbsTcpLink) callback).onProxyConnected(this);
                }
                sendSocksConnect();
                state = SOCKS5_CONNECT;
                scheduleTimeout(readTimeout);
            }
        } else if (state == SOCKS5_AUTH) {
            cancelTimeout();
            buffer.get(); // version
            // A status of 0 means the credentials were accepted; any other value fails the link
            // with code 3.
            byte status = buffer.get();
            lastReadTime = SystemClock.elapsedRealtime();
            boolean success = true;
            if (status != 0x00) { // status != success
                Log.e(TAG, "TCP socks5 auth failed connId = " + connId + " , status = " + (status & 0xFF));
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 3);
                }
                fail2(3, null);
                success = false;
            }

            if (!success) {
                return;
            }

            proxyConnectedTime = SystemClock.elapsedRealtime();
            if (callback != null) {
                ((LbsTcpLink) callback).onProxyConnected(this);
            }

            sendSocksConnect();
            state = SOCKS5_CONNECT;
            scheduleTimeout(readTimeout);
        } else if (state == SOCKS5_CONNECT) {
            cancelTimeout();
            // The reply holds version, reply code, reserved byte and address type, then a bound
            // address (4 bytes for IPv4, length-prefixed for a host name), then a 2-byte port.
            // These fields are consumed, but only the reply code decides the outcome.
            byte[] addr = new byte[4];
            buffer.get(); // version
            byte reply = buffer.get();
            buffer.get(); // reserved
            byte addrType = buffer.get();
            if (addrType == 0x01) { // ipv4
                buffer.get(addr);
            } else if (addrType == 0x03) { // host
                byte hostLen = buffer.get();
                byte[] host = new byte[hostLen];
                buffer.get(host);
                new String(host);
            }
            short port = buffer.getShort();
            boolean success = true;
            // Any non-zero reply code fails the link with code 4.
            if (reply != 0) { // not succeed
                Log.e(TAG, "TCP socks5 connect failed connId = " + connId + ", reply = " + reply);
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 4);
                }
                fail2(4, null);
                success = false;
            } else { // succeed
                String hostKey = proxy.getProxyIp();
                hostKey = AddressUtils.toKey(addr);
            }

            if (!success) {
                return;
            }

            // From here the flow matches the direct path in onConnected. An exception from z()
            // fails the link with code 6, a non-null result goes to WAIT_KEY, and null means the
            // link is ready now.
            if (exchangeKeyHandler != null) {
                ByteBuffer exchangeKey = null;
                try {
                    exchangeKey = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).z();
                } catch (Exception e) {
                    Log.e(TAG, "TCP getCryptKey failed connId = " + connId + ", linkkey=" + linkKey, e);
                    if (linkListener != null) {
                        linkListener.recordError(linkKey, (byte) 6);
                    }
                    fail2(6, e.getMessage());
                    return;
                }

                if (exchangeKey != null) {
                    state = WAIT_KEY;
                    scheduleTimeout(readTimeout);
                    if (linkListener != null) {
                        linkListener.recordStep(linkKey, (byte) 4);
                    }
                    // 到此处说明 exchangeKey 不为空
                    if (exchangeKeyHandler != null) {
                        exchangeKey = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).y(exchangeKey);
                    }
                    doSend(exchangeKey);
                    return;
                } else {
                    // 不会回调 onExchangeKey(), 因此这里通知连接成功
                    state = TCP_CONNECTED;
                    if (callback != null) {
                        readyTime = SystemClock.elapsedRealtime();
                        ((LbsTcpLink) callback).onConnected(this);
                    }
                }
            } else {
                // 不会回调 onExchangeKey(), 因此这里通知连接成功
                state = TCP_CONNECTED;
                if (callback != null) {
                    readyTime = SystemClock.elapsedRealtime();
                    ((LbsTcpLink) callback).onConnected(this);
                }
            }
        } else if (state == WAIT_KEY) {
            // 收到数据, 读超时计数置零
            readTimeoutCount.set(0);
            lastReadTime = SystemClock.elapsedRealtime();
            // success starts false. A result other than 0, 2, 3 or 4, or a retry that sends
            // nothing, ends in fail2 with code 7.
            boolean success = false;
            if (exchangeKeyHandler != null) {
                // The result of x(buffer) decides the next step: 0 completes the exchange, while
                // 2, 3 and 4 start another round with a fresh z() result.
                int res = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).x(buffer);
                Log.i(TAG, "readCryptKey result res " + res + " connId = " + connId);
                if (res == 0) {
                    success = true;
                    state = TCP_CONNECTED;
                    cancelTimeout();
                    if (callback != null) {
                        readyTime = SystemClock.elapsedRealtime();
                        ((LbsTcpLink) callback).onConnected(this);
                    }
                } else if (res == 2) {
                    Log.w(TAG, "TCP readCryptKey time stamp error, will retry " + connId
                            + ", data.len=" + buffer.limit());
                    // The retry stays in WAIT_KEY and re-arms the timeout. success is set only
                    // when z() returned non-null, so a null or thrown result falls through to
                    // failure 7.
                    try {
                        ByteBuffer exchangeKey2 = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).z();
                        if (exchangeKey2 != null) {
                            state = WAIT_KEY;
                            if (linkListener != null) {
                                linkListener.recordStep(linkKey, (byte) 4);
                            }
                            scheduleTimeout(readTimeout);
                            if (exchangeKeyHandler != null) {
                                exchangeKey2 = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).y(exchangeKey2);
                            }
                            doSend(exchangeKey2);
                            success = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "TCP getCryptKey failed 2 connId = " + connId, e);
                    }
                } else if (res == 3 || res == 4) {
                    Log.w(TAG, "TCP readCryptKey gen fail(3) or demotion(4), error = " + res
                            + ", will switch proto , connId=" + connId);
                    try {
                        // Unlike the res == 2 retry, this round sends the z() result without
                        // passing it through y() and records no step.
                        ByteBuffer exchangeKey3 = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).z();
                        if (exchangeKey3 != null) {
                            state = WAIT_KEY;
                            scheduleTimeout(readTimeout);
                            doSend(exchangeKey3);
                            success = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "TCP getCryptKey failed " + res + " connId = " + connId, e);
                    }

                }
            } else {
                // Without an exchangeKeyHandler, success stays false, so the link fails with code
                // 7.
                Log.w(TAG, "onExchangeKey not have mExchangeKeyHandler, should not call onExchangeKey connId= " + connId);
            }
            if (!success) {
                Log.e(TAG, "TCP readCryptKey failed connId = " + connId
                        + ", data.len=" + buffer.limit());
                if (linkListener != null) {
                    linkListener.recordError(linkKey, (byte) 7);
                }
                fail2(7, null);
            }

        } else if (state == TCP_CONNECTED) {
            // 检测正常数据
            if (exchangeKeyHandler != null) {
                // Once connected, every chunk passes through z(buffer). A null result drops the
                // whole chunk without failing the link, while bytes already held in recvBuffer
                // stay there.
                buffer = ((TcpNativeExchangeKeyImpl) exchangeKeyHandler).z(buffer);
            }
            if (buffer == null) {
                Log.w(TAG, "TCP receive data decrypt error");
                return;
            }

            // receiving data
            if (recvBuffer.remaining() < buffer.limit()) {
                // Worked example: 30000 bytes held and a 5000-byte chunk leave only 2768 free
                // bytes. (30000 + 5000) / 8192 + 1 = 5, so the new capacity is 40960.
                int newSize = (recvBuffer.position() + buffer.limit())
                        / PACK_BUFFER_SIZE + 1;
                ByteBuffer newBuffer =
                        ByteBuffer.allocate(newSize * PACK_BUFFER_SIZE);
                // Flipping and then putting copies the held bytes; the new buffer stays in write
                // mode with position equal to the bytes held.
                recvBuffer.flip();
                newBuffer.put(recvBuffer);
                recvBuffer = newBuffer;
            }
            recvBuffer.put(buffer);
            // Clearing only resets the chunk's markers; recvBuffer already holds its bytes.
            buffer.clear();
            // The 4-byte length prefix is little-endian. Setting the order on every call also
            // covers a buffer just created by growth, since ByteBuffer.allocate starts big-endian.
            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int remaining;
            int packSize;
            // The loop runs while a whole header is held and the held byte count reaches the
            // header's length, which includes the header itself. Example: 10 bytes held with
            // length 6 deliver 6 bytes and leave 4; the next round continues only if those 4 bytes
            // start with a length of 4 or less.
            while (recvBuffer.position() >= 4
                    && (remaining = recvBuffer.position()) >= (packSize = recvBuffer.getInt(0))) {
                // A length below 4 cannot cover its own header. Without this check, a length of 0
                // would pass the loop test on every round and never consume anything.
                if (packSize < 4) {
                    Log.e(TAG, "TCP receive invalid packet length " + packSize + " connId = " + connId
                            + ", linkkey=" + linkKey);
                    recvBuffer.clear();
                    if (linkListener != null) {
                        linkListener.recordError(linkKey, (byte) 2);
                    }
                    fail2(2, "invalid packet length");
                    return;
                }
                ++recvCount;
                // After the flip, position is 0 and limit is the held count. Limiting to packSize
                // makes the copy take exactly one packet.
                recvBuffer.flip();
                recvBuffer.limit(packSize);
                // Without a callback, the packet is still removed from recvBuffer; it just goes
                // nowhere.
                if (callback != null) {
                    // Each packet gets its own buffer, because recvBuffer is compacted and reused
                    // right after.
                    ByteBuffer packBuffer = ByteBuffer.allocate(packSize);
                    packBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    packBuffer.put(recvBuffer);
                    packBuffer.flip();
                    LbsTcpLink lbsTcpLink = (LbsTcpLink) callback;
                    int uri = AudioCommandDispatcher.getUri(packBuffer);
                    Log.v("tobsdk-net-lbs", "onData uri=" + uri + ", len=" + packBuffer.limit());
                    // Delivery is posted to the LbsTcpLink handler only while its manager is set;
                    // otherwise the packet is dropped with a warning.
                    if (lbsTcpLink.manager != null) {
                        lbsTcpLink.handler.post(new UriDataTask(lbsTcpLink, uri, packBuffer));
                    } else {
                        Log.w("tobsdk-net-lbs", "LbsLink.onData UriDataHandler not found for uri=" + uri);
                    }
                }
                // Moving position past the packet, setting limit to the held count and compacting
                // shifts the rest to the front. recvBuffer is left in write mode for the next loop
                // test.
                recvBuffer.position(packSize);
                recvBuffer.limit(remaining);
                recvBuffer.compact();
            }
        } else {
            Log.w(TAG, "TCP receive data in invalid conn");
        }
    }

    /**
     * Sends buffer, or only flushes pendingSendBuffer when buffer is null. Returns -2 when there
     * is nothing at all, -1 on a missing or unconnected channel, an error or an overflow, 0 when
     * the new data was queued behind pending bytes, and otherwise the bytes written. Lengths are
     * taken from capacity(), so buffers must be in read mode with position 0 and limit equal to
     * capacity.
     */
    public final int doSend(ByteBuffer buffer) {
        try {
            if (buffer == null && pendingSendBuffer == null) {
                Log.e(TAG, "buf mSendBuf all empty ");
                return -2;
            }
            // This check runs before the lock is taken; a closed link has a null channel.
            if ((channel == null) || (!channel.isConnected())) {
                Log.e(TAG, "TCP trying to write null or not connected channel " + remoteAddress
                        + " connId = " + connId + ", linkkey=" + linkKey);
                return -1;
            }
            synchronized (sendLock) {
                ByteBuffer sendBuffer = null;
                SendItem item = null;
                // When bytes are already pending, a new packet is appended after them, marked
                // blocked, and the merged buffer is parked again without writing, which keeps the
                // order. With no new packet, the pending bytes themselves are written.
                if (pendingSendBuffer != null) {
                    Log.w(TAG, "send buffer data len: " + pendingSendBuffer.capacity());
                    if (buffer != null) {
                        ByteBuffer newBuf = ByteBuffer.allocate(pendingSendBuffer.capacity()
                                + buffer.capacity());
                        newBuf.put(pendingSendBuffer);
                        newBuf.put(buffer);
                        newBuf.flip();
                        sendBuffer = newBuf;
                        item = new SendItem();
                        item.timeMillis = System.currentTimeMillis();
                        item.uri = AudioCommandDispatcher.getUri(buffer);
                        item.length = buffer.capacity();
                        item.blocked = true;
                        if (sendItems.size() >= MAX_SIZE) {
                            sendItems.removeFirst();
                        }
                        sendItems.addLast(item);
                    } else {
                        sendBuffer = pendingSendBuffer;
                    }
                    // Cleared here; it is set again below, either to the merged buffer or to a
                    // partial-write remainder.
                    pendingSendBuffer = null;
                }
                // No bytes were pending, so the new packet is written directly and recorded as not
                // blocked.
                if (sendBuffer == null) {
                    if (buffer != null) {
                        item = new SendItem();
                        item.timeMillis = System.currentTimeMillis();
                        item.uri = AudioCommandDispatcher.getUri(buffer);
                        item.length = buffer.capacity();
                        item.blocked = false;
                        if (sendItems.size() >= MAX_SIZE / 2) {
                            Log.w(TAG, "remove first sendItem, exceed "
                                    + (MAX_SIZE / 2) + " items");
                            sendItems.removeFirst();
                        }
                        sendItems.addLast(item);
                    }
                    sendBuffer = buffer;
                } else if (buffer != null) {
                    // 已有待发送数据, 合并后等待可写时再发送
                    pendingSendBuffer = sendBuffer;
                    return 0;
                }
                if (sendBuffer != null) {
                    // A non-blocking write may take only part of the buffer.
                    int bytes = channel.write(sendBuffer);
                    Log.d(TAG, "write to server " + bytes);
                    if (bytes < 0) {
                        return bytes;
                    }
                    // Example: a 20000-byte buffer with 12000 written leaves 8000 bytes parked.
                    // With only 5000 written, 15000 remain, which is above 10240, so the link
                    // fails with code 8 and its history goes into failedSendQueues.
                    if (bytes != sendBuffer.capacity()) {
                        Log.w(TAG, "send data partly: " + bytes + "/" + sendBuffer.capacity());
                        int remaining = sendBuffer.capacity() - bytes;
                        if (remaining > MAX_SEND_BUFFER_OVERFLOW) {
                            Log.e(TAG, "send buffer over limit");
                            if (!failedSendQueues.contains(sendItems)) {
                                if (failedSendQueues.size() >= MAX_SEND_FAIL_ITEMS) {
                                    failedSendQueues.removeFirst();
                                }
                                failedSendQueues.addLast(sendItems);
                            }
                            if (linkListener != null) {
                                linkListener.recordError(linkKey, (byte) 8);
                            }
                            fail2(8, null);
                            return -1;
                        }
                        pendingSendBuffer = ByteBuffer.allocate(remaining);
                        // Copies from the backing array at offset bytes, which assumes a heap
                        // buffer whose data starts at array index 0.
                        pendingSendBuffer.put(sendBuffer.array(), bytes, remaining);
                        pendingSendBuffer.flip();
                        // Asks LinkStateHelper for write readiness in addition to read for this
                        // link, since bytes are now parked.
                        LinkStateHelper.INSTANCE.update(this, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        // item is null when only pending bytes were flushed; no new packet is
                        // marked.
                        if (item != null) {
                            item.blocked = true;
                        }
                    }
                    return bytes;
                }
                // Reached only with buffer null when pendingSendBuffer was emptied by another
                // caller after the unlocked check and before sendLock was taken.
                Log.e(TAG, "TCP doSend crypt failed");
                return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "TCP doSend exception, " + remoteAddress + " proxy=" + proxy
                    + ", linkkey=" + linkKey, e);
            if (linkListener != null) {
                linkListener.recordError(linkKey, (byte) 9);
            }
            fail2(9, e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "TCP doSend exception, " + remoteAddress + " proxy=" + proxy
                    + ", linkkey=" + linkKey, e);
        }
        return -1;
    }

    /**
     * The greeting is 3 bytes: version 5, one method, then method 2 when the proxy needs
     * username/password, else 0. The write count is not checked and an IOException is only logged;
     * the read timeout armed by the caller ends a stalled handshake.
     */
    public final void sendSocksGreeting() {
        byte[] methods;
        if (proxy.isAuthEnabled()) {
            methods = new byte[1];
            methods[0] = 2;
        } else {
            methods = new byte[1];
            methods[0] = 0;
        }

        try {
            SocketChannel channel = this.channel;
            ByteBuffer byteBuffer = ByteBuffer.allocate(2 + methods.length);
            byteBuffer.order(LinkByteOrder.BYTE_ORDER);
            byteBuffer.put((byte) 5);
            byteBuffer.put((byte) (methods.length & 0xff));
            byteBuffer.put(methods);
            byteBuffer.flip();
            channel.write(byteBuffer);
        } catch (IOException e) {
            Log.w(TAG, "send socks exchange failed", e);
        }
    }

    private void sendSocksAuth() {
        // The username/password request is version 1, then a length-prefixed user name and a
        // length-prefixed password.
        String username = proxy.getUserName();
        String password = proxy.getPassword();

        try {
            int auth_version = 1;
            SocketChannel channel = this.channel;
            ByteBuffer buffer = ByteBuffer.allocate(3 + username.length() + password.length());
            buffer.order(LinkByteOrder.BYTE_ORDER);
            buffer.put((byte) auth_version);
            buffer.put((byte) (username.length() & 0xff));
            buffer.put(username.getBytes());
            buffer.put((byte) (password.length() & 0xff));
            buffer.put(password.getBytes());
            buffer.flip();
            channel.write(buffer);
        } catch (IOException e) {
            Log.w(TAG, "send socks auth failed", e);
        }
    }

    public final void sendSocksConnect() {
        // Builds a 10-byte CONNECT request: version 5, command 1, reserved 0, address type 1, four
        // address bytes and two port bytes. remoteAddress must be a resolved IPv4 address.
        byte[] addrBytes = remoteAddress.getAddress().getAddress();
        short port16 = (short) remoteAddress.getPort();
        short port = (short) (((port16 >> 8) & 0xFF) | ((port16 & 0xFF) << 8));
        int ipv4 = (((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff));

        try {
            SocketChannel channel = this.channel;
            ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 8);
            byteBuffer.order(LinkByteOrder.BYTE_ORDER);
            byteBuffer.put((byte) 5);
            byteBuffer.put((byte) 1);
            byteBuffer.put((byte) 0);
            byteBuffer.put((byte) 1);
            byteBuffer.putInt(ipv4);
            byteBuffer.putShort(port);
            byteBuffer.flip();
            channel.write(byteBuffer);
        } catch (IOException e) {
            Log.w(TAG, "send socks connect failed", e);
        }
    }

    @Override
    public SelectableChannel getChannel() {
        return channel;
    }

    /**
     * Proxy bookkeeping runs only while state < SOCKS5_CONNECT, that is, before CONNECT was sent.
     * After that, the link closes and ProxyFailedTask is posted whenever a callback exists,
     * including links with no proxy. A second call finds state DISABLED, so it skips the
     * bookkeeping but posts the task again.
     */
    public void fail2(int error, String errorMsg) {
        Log.e(TAG, "TCP error happens: " + remoteAddress + " proxy=" + proxy
                + " connId= " + connId + ", linkkey=" + linkKey);
        if (callback != null && proxy != null && state < SOCKS5_CONNECT) {
            LbsTcpLink lbsTcpLink = ((LbsTcpLink) callback);
            ProxyInfo failedProxy = lbsTcpLink.link.proxy;
            Log.w("tobsdk-net-lbs", "failed to connect proxy: " + failedProxy);
            StatHelper statHelper = lbsTcpLink.statHelper;
            // Locking statHelper makes the updates to failedProxies and preferredProxies, keyed by
            // the current network address, happen together.
            synchronized (statHelper) {
                Log.i("tobsdk-net-proxy", "onProxyError " + failedProxy);
                // 记录失败的代理地址
                String key = AddressUtils.toKey(statHelper.networkAddress);
                InetAddress inetAddress = failedProxy.getInetAddress();
                ArrayList<InetAddress> failedList = statHelper.failedProxies.get(key);
                if (failedList == null) {
                    failedList = new ArrayList<>();
                    statHelper.failedProxies.put(key, failedList);
                }
                // A proxy that failed stops being the preferred one for that network, and it is
                // added to the failed list at most once.
                InetAddress preferred = statHelper.preferredProxies.get(key);
                if (preferred != null && preferred.equals(inetAddress)) {
                    statHelper.preferredProxies.remove(key);
                }
                if (!failedList.contains(inetAddress)) {
                    failedList.add(inetAddress);
                }
            }
        }
        closeChannel();
        if (callback != null) {
            LbsTcpLink lbsTcpLink = (LbsTcpLink) callback;
            Log.w("tobsdk-net-lbs", "failed to connect " + lbsTcpLink.remoteAddress.toString()
                    + ", proxyInfo: " + lbsTcpLink.proxyInfo);
            lbsTcpLink.handler.post(new ProxyFailedTask(lbsTcpLink));
        }
    }

    @Override
    public void closeChannel() {
        // The DISABLED check makes repeat calls do nothing.
        if (state != DISABLED) {
            Log.i(TAG, "TCP close channel: " + remoteAddress + " proxy=" + proxy
                    + " connId= " + connId + ", linkkey=" + linkKey);
            if (channel != null) {
                LinkStateHelper runner = LinkStateHelper.INSTANCE;
                try {
                    // Without a selector, the channel is closed directly; otherwise it is closed
                    // while selectorLock is held.
                    if (runner.selector == null) {
                        channel.close();
                    } else {
                        // 持锁唤醒 selector 后再关闭 channel
                        runner.selectorLock.lock();
                        try {
                            runner.selector.wakeup();
                            runner.selector.keys();
                            channel.close();
                        } finally {
                            runner.selectorLock.unlock();
                        }
                    }
                } catch (Exception e) {
                    Log.w("NIORunner", "close socket channel throws exception", e);
                }
                // channel is set to null even when closing threw, since the exception is only
                // logged.
                channel = null;
            }

            // The timer is removed and pending bytes are dropped, so nothing is flushed or timed
            // out after the close.
            cancelTimeout();

            state = DISABLED;
            pendingSendBuffer = null;
            long now = SystemClock.elapsedRealtime();
        }
    }
}
