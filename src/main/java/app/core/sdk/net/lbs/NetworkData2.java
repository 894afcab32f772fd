/*
 * Storage contract for LBS addresses. Address lists are paired with a short version, and each save
 * method takes that version together with the data. Resolved addresses are kept per magic address
 * and domain. Hard-coded proxy config and proxy lists are looked up by a magic string.
 */
package app.core.sdk.net.lbs;

import android.util.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;

/** The LBS client's address cache: seed and backup servers, the last good one per network, proxies. */
public interface NetworkData2 {
    short getDefaultLbsVersion();

    ArrayList<InetSocketAddress> getDefaultLbsAddresses();

    short getBackupLbsVersion();

    ArrayList<InetSocketAddress> getBackupLbsAddresses();

    short getLbsIpUrlVersion();

    void saveLbsIpUrl(short version, ArrayList<String> data);

    ArrayList<String> getLbsIpUrls();

    void saveDropboxLbsProxys(short version, List<InetSocketAddress> data);

    List<InetSocketAddress> getDropboxLbsProxys();

    /**
     * The pair is stored under countryIp and read back by getLastSuccessLbsAddress with the same
     * key.
     */
    void saveSuccessLbsAddress(String countryIp, InetSocketAddress lbsAddr, ProxyInfo config);

    Pair<InetSocketAddress, ProxyInfo> getLastSuccessLbsAddress(String countryIp);

    void saveResolvedAddresses(String magicAddr, String domain, ArrayList<InetAddress> addresses);

    ArrayList<InetAddress> getResolvedAddresses(String magicAddr, String domain);

    int[] getHardCodeProxyConfig(String magic);

    ArrayList<InetSocketAddress> getHardCodeProxyList(String magic);
}
