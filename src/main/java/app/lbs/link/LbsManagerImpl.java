/*
 * Manages LBS requests over a pool of TCP links run by LinkManager. Each posted operation restarts
 * a 40-second idle timer, queues a network recheck, and then either runs the request on the
 * main-thread handler when a link is ready or queues it in pendingQueue and asks LinkManager to
 * connect. LinkManager reports back through onLbsLinkConnect, which drains the queue. Network
 * callbacks post a NetworkChangeTask, which compares the live network state with the cached
 * connected and networkType fields.
 */
package app.lbs.link;

import android.content.Context;
import android.os.Handler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.foreground.ForegroundManagerBase;
import app.common.base.network.NetworkStateListener;
import app.common.base.network.NetworkStateReceiver;
import app.data.MainThreadHandler;
import app.data.NetworkUtils;
import app.lbs.link2.LbsOperationRequest;
import app.lbs.LbsBase;
import app.core.sdk.net.lbs.LbsConfig;
import app.lbs.LbsOperation;
import app.core.sdk.net.lbs.NetworkData2;
import app.core.sdk.net.lbs.helper.StatHelper;
import app.core.sdk.net.lbs.stat.session.SessionStatListener;
import app.core.sdk.net.lbs.stat.session.SessionStatManager;
import app.proto.BaseRequest;
import sg.bigo.opensdk.rtm.internal.lbs.NetworkData;
import sg.bigo.opensdk.utils.Log;

/**
 * LBS管理类
 */

public class LbsManagerImpl extends LbsBase implements LbsListener, NetworkStateListener {

    //获取共享
    public final StatHelper statHelper;
    //LBS和TCP控制LINK
    public final LinkManager linkManager;
    //EXT LbsListener
    public LbsListener listener;
    //EXT
    public LbsCallback callback;
    //获取-共享
    public final NetworkData2 netData;
    //Session统计器.
    public SessionStatManager sessionStatManager;
    //获取-共享
    public final Context context;
    //获取-共享
    public final LbsConfig config;
    //用于处理延时任务
    public final Handler handler;
    //用于存放阻塞的请求队列
    public final List<LbsRequest> pendingQueue = new ArrayList<LbsRequest>();
    //网络连接状态-缓存处理
    public boolean connected;
    //网络连接类型
    public int networkType;
    //重试计数器
    public int retryCount = 0;
    //最大重试次数
    public int maxRetry = 3;
    //断开超时检测任务
    public Runnable disconnectTask = new Runnable() {
        // Fires only when 40000 ms pass with no restartDisconnectTimeout call, and closes every
        // link through resetLinks(false).
        @Override
        public void run() {
            Log.d("tobsdk-net-lbs", "mDisconnectTask run()");
            //LBS所有Link链路关闭
            linkManager.resetLinks(false);
            Log.v("tobsdk-net-lbs", "stopDisconnectTimeout");
            // Removing its own callbacks also drops any copy of this task that is still queued, so
            // one expiry closes the links once.
            handler.removeCallbacks(disconnectTask);
        }
    };

    /**
     * NetworkData is built once and handed to StatHelper and LinkManager, so all three read the
     * same object; the network listener is added last, after connected and networkType are cached.
     */
    public LbsManagerImpl(Context context, LbsConfig lbsConfig, SessionStatListener listener) {
        super();
        // 应用上下文
        this.context = context;
        // lbs配置
        config = lbsConfig;
        //0 初始化其他模块
        handler = MainThreadHandler.getInstance();
        NetworkData networkData = new NetworkData(context, config);
        netData = networkData; // here we get a ref of network data.
        statHelper = new StatHelper(context, networkData, config);
        sessionStatManager = new SessionStatManager(context, listener);

        //2 初始化链路管理类
        linkManager = new LinkManager(context, config, this, networkData, statHelper, sessionStatManager);
        //初始化网络状态接收器
        ((NetworkStateReceiver) NetworkStateReceiver.getInstance()).init(context);
        //让会话模块-知道-当前APP是前台还是后台。
        ForegroundManagerBase.getInstance().init(context);
        //缓存网络状态
        connected = NetworkUtils.isNetworkAvailable(context);
        //缓存网络类型
        networkType = NetworkUtils.getNetworkType(context);
        //监听网络状态变化
        ((NetworkStateReceiver) NetworkStateReceiver.getInstance()).addListener(this);
    }

    /**
     * Static setter used by NetworkChangeTask; it returns the value it stored.
     */
    public static boolean setConnected(LbsManagerImpl lbsManagerImpl, boolean b) {
        lbsManagerImpl.connected = b;
        return b;
    }

    /**
     * Removing before posting keeps at most one timer pending, so the window counts from the
     * latest call: calls at 0 s and 30 s close the links at 70 s, not at 40 s.
     */
    public final void restartDisconnectTimeout() {
        Log.v("tobsdk-net-lbs", "restartDisconnectTimeout");
        handler.removeCallbacks(disconnectTask);
        handler.postDelayed(disconnectTask, 40000L);
    }

    @Override
    public void setListener(LbsListener listener) {
        this.listener = listener;
    }

    @Override
    public int nextRequestId() {
        // Ids come from LinkManager's atomic counter, so concurrent callers each get a distinct
        // value.
        return linkManager.idGenerator.counter.incrementAndGet();
    }

    /**
     * Closes the links at once instead of waiting, then cancels the pending timer.
     */
    public void stopDisconnectTimeout() {
        linkManager.resetLinks(false);
        Log.v("tobsdk-net-lbs", "stopDisconnectTimeout");
        handler.removeCallbacks(disconnectTask);
    }

    //LbsOperation请求交给LbsRequest去执行
    @Override
    public <Req extends BaseRequest, Res extends BaseRequest> boolean postLbsOperation(LbsOperation<Req, Res> operation) {

        //重置断开超时
        restartDisconnectTimeout();

        synchronized (this) {
            // The network check is posted before the request on the same handler, so cached
            // network state is refreshed and links are reset if needed before the request runs.
            handler.post(new NetworkChangeTask(LbsManagerImpl.this));
        }

        // The operation must be an LbsOperationRequest, because its tag is read through a cast.
        LbsRequest request = new LbsRequest<Req, Res>(((LbsOperationRequest) operation).tag, this, operation);

        boolean linkIsReady = linkManager.isLinkReady();
        if (linkIsReady) {
            handler.post(request);
        } else {
            // Duplicates are checked with isSame against every queued entry; a match returns false
            // and no new connect is started.
            synchronized (pendingQueue) {
                // only allow one type of request to exist in pendingQueue
                for (LbsOperation lbsOperation : pendingQueue) {
                    if (lbsOperation.isSame(request)) {
                        // return false if a same request pending in queue
                        Log.w("tobsdk-net-lbs", "LbsImpl.postLbsOperation:a same request is pending: " + request);
                        return false;
                    }
                }
                pendingQueue.add(request);
            }
            // The connect is started outside the queue lock with the type of the request just
            // queued.
            linkManager.connect(request.requestType);
        }
        return true;
    }

    @Override
    public void setCallback(LbsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onNetworkStateChanged(boolean isNetworkOK) {
        Log.i("tobsdk-net-lbs", "LbsImpl.onNetworkStateChanged available:" + isNetworkOK);
        // A healthy network resets LinkManager's retry counter, so later reconnects start from
        // zero attempts.
        if (isNetworkOK && linkManager != null) {
            linkManager.retryCount = 0;
        }
        restartDisconnectTimeout();
        synchronized (this) {
            handler.post(new NetworkChangeTask(this));
        }
    }

    @Override
    public void onLbsLinkConnect(final boolean isConnected, boolean autoRetry) {

        Log.i("tobsdk-net-lbs", "onLbsLinkConnect  connected = [" + isConnected + "]+ clearQueue = [" + autoRetry + "] ");

        // The queue is copied under its lock and handled outside it, so requests run or fail
        // without holding pendingQueue. An empty queue returns here, and the listener is not told
        // about this event.
        final List<LbsRequest> tmpPendingQueue = new ArrayList<LbsRequest>();
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) return;
            tmpPendingQueue.addAll(pendingQueue);
            if (isConnected || autoRetry) {
                pendingQueue.clear();
            }
        }

        // Connected posts every queued request. Not connected with autoRetry fails them with
        // finish(false). Neither flag keeps them queued for a later connect.
        if (isConnected) {
            for (LbsRequest req : tmpPendingQueue) {
                handler.post(req);
            }
        } else if (autoRetry) {
            for (LbsRequest req : tmpPendingQueue) {
                req.finish(false);
            }
        }

        if (listener != null) listener.onLbsLinkConnect(isConnected, autoRetry);
    }

    @Override
    public void onLinkConnectResult(boolean success, boolean isGoPublic, int linkResult, int linkCost, int proxyCost, int totalCost, boolean isUseProxy, InetSocketAddress inetSocketAddress) {
        // Connect results are only passed through to the external listener; nothing here acts on
        // them.
        if (listener != null) {
            listener.onLinkConnectResult(success, isGoPublic, linkResult, linkCost, proxyCost, totalCost, isUseProxy, inetSocketAddress);
        }
    }
}
