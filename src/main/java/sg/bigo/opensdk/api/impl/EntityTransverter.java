/*
 * Static converters from SDK structs to the media and video library types; a null input gives a
 * null result, not an exception.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.YYVideo;
import com.ralbevan.mobile.videosdk.YYVideoInterface;

import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.rtm.IpInfo;

public class EntityTransverter {
    private EntityTransverter() {

    }

    public static YYVideoInterface.InteractiveUserInfo toInteractiveUserInfo(VideoRenderInfo renderInfo) {
        if (renderInfo == null) {
            return null;
        }
        YYVideoInterface.InteractiveUserInfo info = new YYVideoInterface.InteractiveUserInfo();
        info.uid = renderInfo.uid;
        // Each bound is narrowed to short, so values outside −32768..32767 wrap. Example: 40000
        // becomes −25536.
        info.left = (short) renderInfo.clipBounds.left;
        info.top = (short) renderInfo.clipBounds.top;
        info.right = (short) renderInfo.clipBounds.right;
        info.bottom = (short) renderInfo.clipBounds.bottom;
        // The render mode is mapped through YYVideo.RenderMode.valueOf using
        // renderInfo.renderMode.
        info.renderMode = YYVideo.RenderMode.valueOf(renderInfo.renderMode);
        info.orientation = (short) renderInfo.orientation;
        return info;
    }

    public static List<IPInfo> toIpInfoList(List<IpInfo> ipInfoList) {
        if (ipInfoList == null) {
            return null;
        }
        // Builds a new list with a new IPInfo for each input element, keeping the input order.
        List<IPInfo> ipRes = new ArrayList<>();
        for (IpInfo ipInfo : ipInfoList) {
            IPInfo ip = new IPInfo();
            ip.ip = ipInfo.ip;
            ip.tcpPorts = ipInfo.tcpPorts;
            ip.udpPorts = ipInfo.udpPorts;
            ipRes.add(ip);
        }
        return ipRes;
    }
}
