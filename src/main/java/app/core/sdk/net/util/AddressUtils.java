/*
 * Static helpers that turn addresses and IP lists into strings used as map keys and log text; none
 * throws on null or empty input.
 */
package app.core.sdk.net.util;

import java.util.List;

import app.context.AppContextHolder;
import app.core.sdk.net.lbs.NetworkData2;
import app.data.NetworkUtils;
import sg.bigo.opensdk.rtm.IpInfo;

/** Keys and printable forms of addresses, for the per-network caches and the logs. */
public final class AddressUtils {
    private AddressUtils() {
    }

    /** Dotted form of an IPv4 address, "" when there is none. */
    public static String toKey(byte[] address) {
        if (address == null || address.length < 4) {
            return "";
        }
        // Each byte is masked with 0xFF because Java bytes are signed: byte -64 prints as 192.
        // Only the first four bytes are read.
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }

    /** The key of the network the device is on now (its type), under which addresses are cached. */
    public static String getNetworkKey(NetworkData2 networkData) {
        if (AppContextHolder.context == null) {
            return "net-unknown";
        }
        // The key depends only on the network type reported for the held context, so all networks
        // of one type share a key.
        return "net-" + NetworkUtils.getNetworkType(AppContextHolder.context);
    }

    public static String firstIp(List<IpInfo> ips) {
        return ips == null || ips.isEmpty() ? "" : NetworkUtils.ipToString(ips.get(0).ip);
    }

    public static String stringfy(List<IpInfo> ips) {
        StringBuilder sb = new StringBuilder();
        if (ips != null) {
            for (IpInfo ip : ips) {
                sb.append(sb.length() == 0 ? "" : ",").append(ip);
            }
        }
        return sb.toString();
    }
}
