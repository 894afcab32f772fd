/*
 * Handles a connection-state change for ProtoStatManager. State 0 starts a fresh ProtoSession,
 * tagged with the current network type, but only when the link reports connected. State 1 retires
 * the current session through rotateStat, and other states do nothing.
 */
package y.y.y.a.z.stat;

import app.lbs.link.LinkManager;
import app.data.NetworkUtils;

public class ConnStatTask implements Runnable {

    public final int state;
    public final ProtoStatManager owner;

    public ConnStatTask(ProtoStatManager owner, int state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void run() {
        final ProtoStatManager mgr = owner;
        final int st = state;

        if (st == 0) {
            if (((LinkManager) mgr.listener).connected.isConnected) {
                byte netType = (byte) NetworkUtils.getNetworkType(mgr.context);
                mgr.currentStat = new ProtoSession(netType, 0, mgr.disabledUris);
            }
        } else if (st == 1) {
            mgr.rotateStat();
        }
    }
}
