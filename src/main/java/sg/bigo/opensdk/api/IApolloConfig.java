/*
 * Config values are read by boxed Short keys, the same key type as the map handed to update
 * listeners, so getConfigByKey and the listeners share one key space.
 */
package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.RTCLbsNetworkConfig;

/**
 * The config the servers hand out (pulled at start), by config key, and the LBS addresses in it.
 */
public interface IApolloConfig {

    RTCLbsNetworkConfig getLbsNetworkConfg();

    void registerListener(IApolloConfigUpdateListener listener);

    void unRegisterListener(IApolloConfigUpdateListener listener);

    String getConfigByKey(Short configFlag);

    void setTestEnv(boolean isTestEnv);

    /**
     * Stops the periodic pulls (on engine release).
     */
    void release();
}
