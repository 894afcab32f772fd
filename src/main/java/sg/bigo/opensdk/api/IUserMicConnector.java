/*
 * Sends the local client role to the server and receives role results, role timeouts and mic
 * status updates. Results and updates carry online users as a map from long to ChannelMicUser,
 * while the LBS path carries a map from short to MicUserInfo.
 */
package sg.bigo.opensdk.api;

import java.util.Map;

import sg.bigo.opensdk.api.struct.ChannelMicUser;

import app.rtm.proto.MicUserInfo;

public interface IUserMicConnector {

    /**
     * Codes for the network source of delivered mic information, one per source, numbered 0 to 2.
     */
    int SOURCE_LBS = 0; // 网络端下发的信息来源：LBS
    int SOURCE_VS = 1; // 网络端下发的信息来源：VS
    int SOURCE_MS = 2; // 网络端下发的信息来源：MS

    /**
     * Bit flags with audio on bit 0 and video on bit 1, so MUTE_STATUS_VIDEO_AUDIO is 1 | 2 = 3. A
     * status s has audio muted when (s & MUTE_STATUS_AUDIO) != 0, and MUTE_STATUS_NONE, 0, has
     * neither bit set.
     */
    int MUTE_STATUS_NONE = 0;
    int MUTE_STATUS_AUDIO = 1;
    int MUTE_STATUS_VIDEO = 2;
    int MUTE_STATUS_VIDEO_AUDIO = MUTE_STATUS_AUDIO | MUTE_STATUS_VIDEO;

    /**
     * 尝试设置自己的身份（主持人、观众）
     *
     * @param role 角色
     */
    void sendClientRoleToServer(int role);

    /**
     * 通知角色发送结果
     */
    void onSendClientRoleResult(int respResult, long resUid,
                                long currentSID, long respResultSID,
                                long currentRoleSeq, Map<Long, ChannelMicUser> onlineUsers);

    /**
     * 通知角色发送超时
     */
    void onSendClientRoleTimeout(long[] timeoutSubIds, int timeoutSeq);

    /**
     * 返回麦序状态的更新
     */
    void onMicStatusUpdate(int sourceNode, long srcSID,
                           long updateResultSID, Map<Long, ChannelMicUser> onlineUsers);

    /**
     * 接收麦序状态的更新(从LBS)
     */
    void onMicStatusFromLbs(String channelName, long descPeriodMs, long clientSeq, Map<Short, MicUserInfo> channelMicStatusMap);

    /**
     * 根据直播间SID获取直播当前频道名字
     */
    String getNowChannelNameBySid(long afterChangeSID);

}
