/*
 * Keeps copies of the four lists; a null list throws.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native engine's generated record: backup LBS addresses from server config. */
public final class RTCLbsNetworkConfig {
    final ArrayList<String> v4Ips;
    final ArrayList<String> v6Ips;
    final ArrayList<String> hosts;
    final ArrayList<Integer> ports;

    public RTCLbsNetworkConfig(List<String> v4Ips, List<String> v6Ips, List<String> hosts, List<Integer> ports) {
        this.v4Ips = new ArrayList<>(v4Ips);
        this.v6Ips = new ArrayList<>(v6Ips);
        this.hosts = new ArrayList<>(hosts);
        this.ports = new ArrayList<>(ports);
    }

    @Override
    public String toString() {
        return "RTCLbsNetworkConfig{v4Ips=" + v4Ips + ",v6Ips=" + v6Ips + ",hosts=" + hosts + ",ports=" + ports + "}";
    }
}
