/*
 * State holder with no logic of its own. The context, address cache and config are fixed at
 * construction, plus three string-keyed HashMaps. HashMaps are not thread-safe, so every read and
 * write of these maps must hold this object's lock.
 */
package app.core.sdk.net.lbs.helper;

import android.content.Context;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.sdk.net.lbs.LbsConfig;
import sg.bigo.opensdk.rtm.internal.lbs.NetworkData;

/**
 * What the links learn about proxies, per network: the proxy that got through, the ones that
 * failed and the preferred one. Links lock this object while they change it.
 */
public class StatHelper {
    public final Context context;
    public final NetworkData networkData;
    public final LbsConfig config;
    /** The address the device has on its current network, when known (IPv4 bytes). */
    public byte[] networkAddress;
    public final Map<String, InetAddress> proxyAddresses = new HashMap<>();
    /**
     * Each key maps to a list, so one key can collect several failed proxies.
     */
    public final Map<String, ArrayList<InetAddress>> failedProxies = new HashMap<>();
    public final Map<String, InetAddress> preferredProxies = new HashMap<>();

    public StatHelper(Context context, NetworkData networkData, LbsConfig config) {
        this.context = context;
        this.networkData = networkData;
        this.config = config;
    }
}
