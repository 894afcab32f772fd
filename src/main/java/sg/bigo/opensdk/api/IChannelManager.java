package sg.bigo.opensdk.api;

import java.util.List;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.struct.LiveTranscoding;

/**
 * 频道控制业务
 */
public interface IChannelManager extends IChannelPrivacyCtrl {
    /**
     * 设置当前用户的频道模式
     *
     * @param mode 频道模式
     */
    void setChannelProfile(int mode);
    /**
     * 设置频道使用模式
     *
     * @param channelMode 具体所选模式
     */
    void setChannelMode(int channelMode);

    /**
     * 设置用户角色
     *
     * @param role role
     */
    void setClientRole(int role);

    /**
     * 加入一个频道
     *
     * @param channelName 频道名
     * @param optionInfo  用户信息
     * @param uid         用户id
     * @param token       鉴权token 服务端分发
     * @param callback    回调
     */
    void joinChannel(String channelName, String optionInfo, long uid, String token,
                     @NonNull JoinChannelCallback callback);

    /**
     * 使用用户账号加入某个频道
     *
     * @param channelName 频道ID名
     * @param account     用户账号
     * @param ext         外部提供的扩展修改
     * @param token       鉴权token 服务端分发
     * @param callback    回调
     */
    void joinChannelWithUserAccount(String channelName, String token, String account, String ext,
                                    @NonNull JoinChannelCallback callback);

    /**
     * 加入一个PKchannel
     *
     * @param channelName 频道名
     * @param optionInfo  对方频道名
     * @param Appid       appid
     * @param token       鉴权token 服务端分发
     * @param callback    回调
     */
    void joinPKChannel(String channelName, String optionInfo, String token, long Appid,
                       @NonNull JoinChannelCallback callback);

    /**
     * 离开当前频道
     */
    void leaveChannel();

    /**
     * 离开当前pkchannel频道
     */
    void leavePKChannel();

    /**
     * 连接频道的情况
     *
     * @return connection state
     * @see IAVEngineCallback#onConnectionStateChanged(int, int)
     */
    int getConnectionState();

    /**
     * 更新频道token
     *
     * @param token 频道token
     * @param uid   用户ID
     */
    void renewToken(String token, boolean encypt, int uid);

    /**
     * 查询频道在线成员数量
     *
     * @param callback 回调
     */
    void queryChannelUsers(int uri, @NonNull OnChannelUsersCallback callback);

    /**
     * 设置频道带宽优先级
     */
    void setChannelPriorityUids(String channelName, String optionInfo, long appid,
                                List<Long> users, @NonNull final OnSetPriorityUidListCallback callback);

    /**
     * 提前预连接Lbs
     */
    void preConnectLbs();

    /**
     * CDN直播推流，添加一个推流地址
     *
     * @param url streaming address
     * @return 错误码
     */
    int addPublishStreamUrl(String url);

    /**
     * CDN直播推流，移除一个推流地址
     *
     * @param url streaming address
     * @return 错误码
     */
    int removePublishStreamUrl(String url);

    /**
     * 频道透传信息
     */
    void setChannelExtraData(String channelName, String userName, String extDataStr);

    /**
     * 修改当前CDN转码的直播配置
     *
     * @return 错误码
     */
    int setLiveTranscoding(LiveTranscoding transcoding);

    /**
     * CDN直播停止转码
     */
    void stopLiveTranscoding();
}
