/*
 * Holds an IPv4 address packed into an int together with TCP and UDP port lists. It gives equality
 * and hashing over all three fields and a readable dotted form. hashCode treats a null list as 0,
 * while equals and toString call methods on both lists directly.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.HashSet;
import java.util.List;

import sdk.device.DeviceUtils;

public class IPInfo
{
  public int ip;
  public List<Short> tcpPorts;
  public List<Short> udpPorts;

  public int hashCode()
  {
    // Uses the usual 31-multiplier scheme. Example: ip = 1 with both lists null gives i = 31*32 =
    // 992, k = 31*992 = 30752, m = 0, so the result is 30752.
    int i = 31 * (31 + this.ip);
    int j = (this.tcpPorts == null) ? 0 : this.tcpPorts.hashCode();
    int k = 31 * (i + j);
    int m = (this.udpPorts == null) ? 0 : this.udpPorts.hashCode();
    return k + m;
  }

  public boolean equals(Object paramObject)
  {
    if (this == paramObject)
      return true;
    if (!(paramObject instanceof IPInfo))
      return false;
    IPInfo localIPInfo = (IPInfo)paramObject;
    return (this.ip == localIPInfo.ip) && (this.tcpPorts.equals(localIPInfo.tcpPorts)) && (this.udpPorts.equals(localIPInfo.udpPorts));
  }

  public String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("[");
    int i = this.ip;
    // touches DeviceUtils so its static state is initialized
    HashSet threeGTypes = DeviceUtils.threeGTypes;
    StringBuilder ipBuilder = new StringBuilder();
    // The low byte is printed first. `>>>` binds tighter than `&`, so each later step is (i >>> n)
    // & 0xFF. Example: 0x0100007F prints as 127.0.0.1.
    ipBuilder.append(i & 0xFF);
    ipBuilder.append(".");
    ipBuilder.append(0xFF & i >>> 8);
    ipBuilder.append(".");
    ipBuilder.append(0xFF & i >>> 16);
    ipBuilder.append(".");
    ipBuilder.append(0xFF & i >>> 24);
    localStringBuilder.append(ipBuilder.toString());
    localStringBuilder.append(",tcp ports:").append(this.tcpPorts.toString());
    localStringBuilder.append(",udp ports:").append(this.udpPorts.toString());
    localStringBuilder.append("]");
    return localStringBuilder.toString();
  }
}
