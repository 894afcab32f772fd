/*
 * Registers a connectivity-change broadcast receiver as soon as it is constructed. On each
 * broadcast it reads the current network type and passes it to onNetworkChanged. That method
 * reports the type to the engine callback and sends it to the statistics manager as a DeviceEvent.
 */
package sg.bigo.opensdk.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;

import app.data.NetworkUtils;
import app.event.DeviceEvent;
import app.event.Event;

public class NetworkStatusManager implements INetworkStatusManager {
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The short type read from NetworkUtils is widened to int when passed on.
            short type = NetworkUtils.getNetType(context);
            NetworkStatusManager.this.onNetworkChanged(type);
        }
    };

    private Context mContext;
    private AVContext mAVContext;

    public NetworkStatusManager(Context context, AVContext avContext) {
        mContext = context;
        mAVContext = avContext;
        registerNetworkReceiver();
    }

    @Override
    public void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registration happens in the constructor. The owner must call unRegisterNetworkReceiver
        // to release the receiver, and Android throws IllegalArgumentException when a receiver
        // that is not registered is unregistered.
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void unRegisterNetworkReceiver() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onNetworkChanged(int netType) {
        mAVContext.getAVEngineCallback().onNetworkTypeChanged(netType);
        // report the new network type to statistics
        IStatisticsManager statisticsManager = mAVContext.getStatisticsManager();
        Event event = new DeviceEvent(0);
        // The network type is stored under the key "type" on the event sent to statistics.
        event.put("type", netType);
        statisticsManager.notifyEvent(event);
    }
}
