/*
 * Callback interface; isNetworkOK says whether a network is available after the change.
 */
package app.common.base.network;

/** Told when the device's network comes up or goes down. */
public interface NetworkStateListener {
    void onNetworkStateChanged(boolean isNetworkOK);
}
