package base.utils;

import java.util.List;

import app.audio2.AudioCommandDispatcher;
import app.data.NetworkUtils;
import sg.bigo.opensdk.rtm.IpInfo;

/** Printable forms of server address lists. */
public final class AddressUtils {
    private AddressUtils() {
    }

    /** The address of the first server, or "" when there is none. */
    public static String firstIp(List<IpInfo> ipList) {
        return ipList == null || ipList.isEmpty() ? "" : NetworkUtils.ipToString(ipList.get(0).ip);
    }

    public static String stringfy(List<IpInfo> ipList) {
        return AudioCommandDispatcher.formatIpList(ipList);
    }
}
