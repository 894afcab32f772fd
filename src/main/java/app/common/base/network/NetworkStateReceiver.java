/*
 * A single receiver that, once init has registered it for connectivity broadcasts, checks
 * availability on every broadcast and passes the result to each listener in the order they were
 * added. Listeners sit in a copy-on-write list, so adding one during a broadcast does not disturb
 * the loop in progress.
 */
package app.common.base.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.concurrent.CopyOnWriteArrayList;

import app.data.NetworkUtils;

/**
 * Watches connectivity broadcasts and tells its listeners of every change of the network; one per
 * process, registered once by init.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final NetworkStateReceiver INSTANCE = new NetworkStateReceiver();

    private final CopyOnWriteArrayList<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;

    public static Object getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // The stored context doubles as the registered flag: only the first call registers, and
        // later calls are ignored whatever context they pass.
        if (this.context == null) {
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
            this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void addListener(NetworkStateListener listener) {
        // Adding the same listener twice keeps one entry, so it is called once per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = NetworkUtils.isNetworkAvailable(context);
        for (NetworkStateListener listener : listeners) {
            listener.onNetworkStateChanged(available);
        }
    }
}
