/*
 * Register and unregister form a pair around use; onNetworkChanged takes the new type as an int.
 */
package sg.bigo.opensdk.api;

/**
 * Watches the device's network type and reports each change.
 */
public interface INetworkStatusManager {

    void registerNetworkReceiver();

    void unRegisterNetworkReceiver();

    void onNetworkChanged(int netType);
}
