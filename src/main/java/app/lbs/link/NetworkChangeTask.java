/*
 * Compares live network availability and type with the values cached in LbsManagerImpl. When the
 * network is up and was down before, or its type changed, it resets the links and reconnects using
 * the first queued request's type.
 */
package app.lbs.link;

import app.data.NetworkUtils;

/**
 * 网络可用且状态或类型发生变化时重置LBS链路，并为等待中的请求重新发起连接
 */
public class NetworkChangeTask implements Runnable {
    public final LbsManagerImpl lbsManagerImpl;

    public NetworkChangeTask(LbsManagerImpl lbsManagerImpl) {
        this.lbsManagerImpl = lbsManagerImpl;
    }

    @Override
    public void run() {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(lbsManagerImpl.context);
        int networkType = NetworkUtils.getNetworkType(lbsManagerImpl.context);

        // For example, cached connected=true and type 1 with a live type of 2 resets the links. A
        // down network resets nothing, but the cache below is still updated.
        if (isNetworkAvailable && (!lbsManagerImpl.connected || lbsManagerImpl.networkType != networkType)) {
            lbsManagerImpl.linkManager.resetLinks(true);

            synchronized (lbsManagerImpl.pendingQueue) {
                if (!lbsManagerImpl.pendingQueue.isEmpty()) {
                    lbsManagerImpl.linkManager.connect(lbsManagerImpl.pendingQueue.get(0).requestType);
                }
            }
        }
        LbsManagerImpl.setConnected(lbsManagerImpl, isNetworkAvailable);
        lbsManagerImpl.networkType = networkType;
    }
}
