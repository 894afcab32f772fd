/*
 * Runs one main channel and at most one PK channel. A join request goes out over the LBS link, and
 * its answer fills the shared ChannelConfig and starts the audio and video services. It then tells
 * the channel-user and mic helpers, and only after that calls the caller back. A nonzero sid in
 * that config is the only sign of being in a channel, and most calls check it first. Every main
 * join and every leave bumps a generation counter that each pending answer captures, so an answer
 * that arrives after a leave or a newer join is dropped. The reported connection state changes
 * only through setConnectionState, which drops repeats.
 */
package sg.bigo.opensdk.api.impl;

import android.text.TextUtils;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.utils.Log;

import app.audio.ChannelConfig;
import app.audio.PkChannel;
import app.event.Event;
import app.event.UserEvent;
import app.lbs.link.LbsManagerImpl;
import app.lbs.link2.BaseLbsOperation;
import app.lbs.link2.ChannelInfo2;
import app.lbs.link2.ChannelInfo3;
import app.lbs.link2.LbsLinkManager;
import app.log.LogUtil;
import app.rtm.proto.JoinChannelReq;
import app.rtm.proto.JoinChannelRes;
import app.rtm.proto.LeaveChannelReq;
import app.rtm.proto.LeaveChannelRes;
import app.rtm.proto.RegetChannelReq;
import app.rtm.proto.RegetChannelRes;
import app.rtm.proto.RenewTokenReq;
import app.rtm.proto.RenewTokenRes;

/**
 * The channel flow: joins and leaves the channel and the PK channel over LBS, hands the joined
 * channel to the audio and video services, keeps the connection state and the token timers, and
 * carries the channel users, the client role and the room privacy calls to their helpers.
 */
public class ChannelManager implements IChannelManagerEx {
    private static final String TAG = Constants.getLogTag(ChannelManager.class);
    /** The join answer of a server that doesn't accept the token. */
    public static final int RES_TOKEN_INVALID = 401;

    /**
     * The extra info of each joined channel by sid, sent with the mic requests of that channel.
     */
    public static final Map<Long, String> sChannelExtraInfos = new ConcurrentHashMap<>();

    private final IAVContext mAVContext;
    /**
     * Shared with other components; the join, leave and PK paths write its channel fields inside
     * synchronized blocks on this object.
     */
    private final ChannelConfig mConfig;
    private final ChannelUserManager mChannelUserManager;
    private final ChannelUserQueryImpl mChannelUserQuery;
    private final RoomSessionOperater mRoomSession;

    /**
     * Starts at DISCONNECTED, and a new main join may begin only from that state.
     */
    private int mConnectionState = AVEngineConstant.ConnectState.DISCONNECTED;
    /** Counts joins and leaves, so the answer to a join that was left meanwhile is dropped. */
    private int mJoinGeneration;
    /**
     * Token of the latest join or accepted renewal; onJoinSuccess turns it into the UTF-8 bytes
     * for the services, and onJoinFailed hands it to the token manager.
     */
    private String mToken;

    public ChannelManager(@NonNull IAVContext avContext, @NonNull ChannelConfig config) {
        mAVContext = avContext;
        mConfig = config;
        mChannelUserManager = new ChannelUserManager(avContext);
        mRoomSession = new RoomSessionOperater(avContext);
        mChannelUserQuery = new ChannelUserQueryImpl(this, avContext);
    }

    private LbsLinkManager lbs() {
        return (LbsLinkManager) mAVContext.getLbs();
    }

    private void notifyEvent(Event event) {
        mAVContext.getStatisticsManager().notifyEvent(event);
    }

    /**
     * Only the sid decides this: onJoinSuccess sets it from the answer and leaveChannel resets it
     * to 0, and the connection state plays no part.
     */
    private boolean isInChannel() {
        return mConfig.sid != 0;
    }

    /**
     * Repeats are dropped, so the app hears each change once; for example, CONNECTING set by the
     * account path and then again by sendJoin is reported only once.
     */
    private void setConnectionState(int state, int reason) {
        if (mConnectionState == state) {
            return;
        }
        mConnectionState = state;
        mAVContext.getAVEngineCallback().onConnectionStateChanged(state, reason);
    }

    // ======================= join and leave =======================

    @Override
    public void joinChannel(String channelName, String optionInfo, long uid, String token,
                            @NonNull JoinChannelCallback callback) {
        LogUtil.info(TAG, "joinChannel: " + channelName + ", uid: " + uid);
        // An empty or null name fails at once, with no state change and no request sent.
        if (TextUtils.isEmpty(channelName)) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_INVALID_ARGUMENT);
            return;
        }
        // Any state but DISCONNECTED is refused, including CONNECTING from a join still in flight,
        // so two main joins can't overlap.
        if (mConnectionState != AVEngineConstant.ConnectState.DISCONNECTED) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_ALREADY_IN_CHANNEL);
            return;
        }
        sendJoin(channelName, optionInfo, uid, token, callback);
    }

    @Override
    public void joinChannelWithUserAccount(String channelName, String token, String account, String ext,
                                           @NonNull JoinChannelCallback callback) {
        LogUtil.info(TAG, "joinChannelWithUserAccount: " + channelName + ", account: " + account);
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(account)) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_INVALID_ARGUMENT);
            return;
        }
        if (mConnectionState != AVEngineConstant.ConnectState.DISCONNECTED) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_ALREADY_IN_CHANNEL);
            return;
        }
        // the account is mapped to its uid first, then the channel is joined with that uid
        setConnectionState(AVEngineConstant.ConnectState.CONNECTING, 0);
        // The captured value lets a registration answer that arrives after leaveChannel, which
        // bumps the counter, be ignored; sendJoin then bumps it again for the join itself.
        final int generation = ++mJoinGeneration;
        mAVContext.getUserAccountManager().registerLocalUserAccount(account, new OnUserInfoNotifyCallback() {
            @Override
            public void onNotifyUserInfo(UserInfo userInfo) {
                if (generation != mJoinGeneration) {
                    Log.w(TAG, "account registered after leave, join dropped");
                    return;
                }
                // The registered user info is kept in the config until leaveChannel clears it.
                mConfig.userInfo = userInfo;
                sendJoin(channelName, ext, userInfo.uid, token, callback);
            }

            @Override
            public void onFailed(int resCode) {
                if (generation != mJoinGeneration) {
                    return;
                }
                // Going back to DISCONNECTED lets the caller try a new join.
                setConnectionState(AVEngineConstant.ConnectState.DISCONNECTED, resCode);
                callback.onFailed(resCode);
            }
        });
    }

    private void sendJoin(String channelName, String optionInfo, long uid, String token,
                          JoinChannelCallback callback) {
        // Start event of a main join; the PK path sends the same event with isPk set to true.
        UserEvent start = new UserEvent(23);
        start.put("isPk", false);
        notifyEvent(start);
        // Bumping here turns any earlier pending join answer stale; the handler below compares
        // against this captured value.
        final int generation = ++mJoinGeneration;
        // Kept before sending so the success and failure paths can use it; a null token stays null
        // here but goes on the wire as an empty string.
        mToken = token;
        setConnectionState(AVEngineConstant.ConnectState.CONNECTING, 0);

        JoinChannelReq req = new JoinChannelReq();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.channelName = channelName;
        req.uid = uid;
        // Null token and option info are sent as empty strings.
        req.token = token == null ? "" : token;
        req.optionInfo = optionInfo == null ? "" : optionInfo;
        BaseLbsOperation<JoinChannelRes> operation = new BaseLbsOperation<JoinChannelRes>() {
            @Override
            public void onRes(JoinChannelRes res) {
                // A leave or a newer join changed the counter, so the answer is dropped without
                // touching state or calling back; for example, 3 is captured, a leave makes it 4,
                // and the answer is ignored.
                if (generation != mJoinGeneration) {
                    Log.w(TAG, "join answered after leave, dropped: " + res);
                    return;
                }
                // The result event goes out for successes and failures alike, with the operation's
                // elapsed time.
                notifyEvent(UserEvent.UserEventFactory.fromResult(res, getElapsedTime(), false, channelName));
                if (res.isSuccess()) {
                    onJoinSuccess(res, channelName, optionInfo, callback);
                } else {
                    onJoinFailed(res, channelName, callback);
                }
            }
        };
        // markStart comes before sendRequest, so getElapsedTime in the handler counts from here.
        operation.markStart();
        lbs().sendRequest(req, operation);
    }

    private void onJoinFailed(JoinChannelRes res, String channelName, JoinChannelCallback callback) {
        Log.e(TAG, "join failed: " + res);
        // Passing through FAILED before DISCONNECTED gives the app both changes with the same
        // reason code and leaves the manager ready for a new join.
        setConnectionState(AVEngineConstant.ConnectState.FAILED, res.resCode);
        setConnectionState(AVEngineConstant.ConnectState.DISCONNECTED, res.resCode);
        // Only the 401 answer takes the token path: the token manager gets the stored token, and
        // the caller gets onTokenVerifyError with the channel name instead of onFailed.
        if (res.resCode == RES_TOKEN_INVALID) {
            mAVContext.getTokenManager().onTokenVerifyError(mToken);
            callback.onTokenVerifyError(channelName);
        } else {
            callback.onFailed(res.errorCode());
        }
    }

    private void onJoinSuccess(JoinChannelRes res, String channelName, String optionInfo,
                               JoinChannelCallback callback) {
        LogUtil.info(TAG, "join success: " + res);
        // The channel fields are written together under the config lock, and joinRole records the
        // role that was current when the join finished.
        synchronized (mConfig) {
            mConfig.uid = res.uid;
            mConfig.sid = res.sid;
            mConfig.channelName = channelName;
            mConfig.joinRole = mConfig.clientRole;
        }
        // Null option info is stored as empty; leaveChannel removes this entry, and
        // setChannelExtraData may replace it.
        sChannelExtraInfos.put(res.sid, optionInfo == null ? "" : optionInfo);
        mRoomSession.initRoom(mConfig.clientRole, res.uid, res.sid, channelName);
        // A zero or negative remaining time schedules no expiry task.
        if (res.tokenRemainSeconds > 0) {
            mAVContext.getTokenManager().updateTokenExpireTask(mToken, res.tokenRemainSeconds);
        }

        // A null token becomes an empty byte array, not null.
        byte[] token = mToken == null ? new byte[0] : mToken.getBytes(StandardCharsets.UTF_8);
        ChannelInfo3 info = new ChannelInfo3(res.sid, res.uid, channelName, res, token, res.reportInterval);
        // The audio service runs bind, prepare and startChannel in that order, and setClientRole
        // comes after prepare so that prepare can't reset the settings again.
        mAVContext.getAudioService().bindService();
        mAVContext.getAudioService().prepare();
        mAVContext.getAudioService().startChannel(info);
        // prepare unmutes and records: the role puts back the mute and local-audio settings and the call mode
        mAVContext.getAudioService().setClientRole(mConfig.clientRole);
        // Video follows the same bind, prepare and start order in live mode, with the same
        // ChannelInfo3.
        mAVContext.getVideoService().bindService();
        mAVContext.getVideoService().prepareLiveMode();
        mAVContext.getVideoService().startChannel(info);

        // The user helper gets the new sid and the elapsed time since the join, as kept by the
        // statistics manager.
        mChannelUserManager.handleJoinChannel(res.sid, mAVContext.getStatisticsManager().getElapsedTsFromJoinChannel());
        mAVContext.getUserMicConnector().onMicStatusFromLbs(channelName, res.sid, res.version, res.userNew);
        // The role goes to the server only for a broadcaster with role sync on; an audience role
        // is not sent on join.
        if (mConfig.isBroadcaster() && mConfig.isRoleSyncEnabled()) {
            mAVContext.getUserMicConnector().sendClientRoleToServer(mConfig.clientRole);
        }
        // The caller hears of success only after every service and helper has been told.
        callback.onSuccess(new ChannelInfo(channelName, res.sid, res.uid));
    }

    @Override
    public void leaveChannel() {
        LogUtil.info(TAG, "leaveChannel, sid: " + mConfig.sid + ", state: " + mConnectionState);
        // Nothing to do when fully disconnected and out of a channel; a join still connecting
        // isn't skipped, so leaving cancels it.
        if (mConnectionState == AVEngineConstant.ConnectState.DISCONNECTED && !isInChannel()) {
            return;
        }
        // Bumping the counter makes any pending join or account answer stale, so it is dropped
        // when it arrives.
        mJoinGeneration++;
        // The leave request and the service teardown happen only with a sid; a leave during
        // CONNECTING just resets local state.
        if (isInChannel()) {
            sendLeave(mConfig.sid);
            mAVContext.getAudioService().leaveChannel();
            mAVContext.getVideoService().leaveChannel();
        }
        // The token timer, room session and user helper are reset whether or not the join had
        // finished.
        mAVContext.getTokenManager().stopCheckTask();
        mRoomSession.leaveRoom();
        mChannelUserManager.handleLeaveChannel();
        synchronized (mConfig) {
            // The main sid's extra info is removed before sid is set to 0, since sid is the key.
            sChannelExtraInfos.remove(mConfig.sid);
            mConfig.sid = 0;
            mConfig.channelName = null;
            mConfig.pkChannel = null;
            mConfig.userInfo = null;
        }
        // DISCONNECTED is reported with reason 0, unless it was already the state.
        setConnectionState(AVEngineConstant.ConnectState.DISCONNECTED, 0);
    }

    /**
     * The answer is only logged, and teardown doesn't wait for it.
     */
    private void sendLeave(long sid) {
        LeaveChannelReq req = new LeaveChannelReq();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.sid = sid;
        // The uid comes from the config, so a PK leave also sends the main channel's uid.
        req.uid = mConfig.uid;
        lbs().sendRequest(req, new BaseLbsOperation<LeaveChannelRes>() {
            @Override
            public void onRes(LeaveChannelRes res) {
                LogUtil.info(TAG, "leave answered: " + res);
            }
        });
    }

    // ======================= PK channel =======================

    @Override
    public void joinPKChannel(String channelName, String optionInfo, String token, long Appid,
                              @NonNull JoinChannelCallback callback) {
        LogUtil.info(TAG, "joinPKChannel: " + channelName);
        if (TextUtils.isEmpty(channelName)) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_INVALID_ARGUMENT);
            return;
        }
        // A PK join needs the main channel, with a nonzero sid, and only one PK channel may be
        // open at a time.
        if (!isInChannel()) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_NOT_INCHANNEL);
            return;
        }
        if (mConfig.pkChannel != null) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_ALREADY_IN_CHANNEL);
            return;
        }
        UserEvent start = new UserEvent(23);
        start.put("isPk", true);
        notifyEvent(start);
        // The counter is captured but not bumped, so a main leave, which bumps it, drops a late PK
        // answer, while leavePKChannel does not.
        final int generation = mJoinGeneration;

        JoinChannelReq req = new JoinChannelReq();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.channelName = channelName;
        // The PK join uses the main channel's uid.
        req.uid = mConfig.uid;
        req.token = token == null ? "" : token;
        req.optionInfo = optionInfo == null ? "" : optionInfo;
        BaseLbsOperation<JoinChannelRes> operation = new BaseLbsOperation<JoinChannelRes>() {
            @Override
            public void onRes(JoinChannelRes res) {
                if (generation != mJoinGeneration) {
                    return;
                }
                // The result event carries the main channel's name, not the PK name.
                notifyEvent(UserEvent.UserEventFactory.fromResult(res, getElapsedTime(), true, mConfig.channelName));
                if (!res.isSuccess()) {
                    Log.e(TAG, "join pk failed: " + res);
                    // On failure no PK state is written, and the caller gets the answer's error
                    // code.
                    callback.onFailed(res.errorCode());
                    return;
                }
                synchronized (mConfig) {
                    // Set under the lock before the services start, so from here on a second
                    // joinPKChannel is refused.
                    mConfig.pkChannel = new PkChannel(res.sid, channelName);
                }
                // Audio and video each get their own ChannelInfo2, built from the same answer with
                // no token.
                mAVContext.getAudioService().startPk(new ChannelInfo2(res.sid, res.uid, res, null));
                mAVContext.getVideoService().startPk(new ChannelInfo2(res.sid, res.uid, res, null));
                mChannelUserManager.handleJoinPKChannel(res.sid);
                mAVContext.getUserMicConnector().onMicStatusFromLbs(channelName, res.sid, res.version, res.userNew);
                callback.onSuccess(new ChannelInfo(channelName, res.sid, res.uid));
            }
        };
        operation.markStart();
        lbs().sendRequest(req, operation);
    }

    @Override
    public void leavePKChannel() {
        // Read once into a local, so the null check and the teardown use the same object.
        PkChannel pkChannel = mConfig.pkChannel;
        LogUtil.info(TAG, "leavePKChannel: " + (pkChannel == null ? null : pkChannel.channelName));
        if (pkChannel == null) {
            return;
        }
        // The leave request, the service stops and the helper's notice all come before the field
        // is cleared, so a new PK join is refused until teardown is done.
        sendLeave(pkChannel.sid);
        mAVContext.getAudioService().stopPk();
        mAVContext.getVideoService().stopPk();
        mChannelUserManager.handleLeavePKChannel();
        synchronized (mConfig) {
            mConfig.pkChannel = null;
        }
    }

    // ======================= connection and token =======================

    @Override
    public int getConnectionState() {
        return mConnectionState;
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        LogUtil.info(TAG, "onConnectionStateChanged: " + state + ", reason: " + reason);
        // the services report their link; out of a channel nothing is connected
        if (!isInChannel()) {
            return;
        }
        // Goes through setConnectionState, so a repeat of the current state isn't reported again.
        setConnectionState(state, reason);
    }

    @Override
    public void preConnectLbs() {
        ((LbsManagerImpl) lbs().getConnectionManager()).linkManager.connect(1);
    }

    @Override
    public void renewToken(String token, boolean encypt, int uid) {
        LogUtil.info(TAG, "renewToken, sid: " + mConfig.sid);
        // Out of a channel no request is sent, and the error goes to the engine callback because
        // this method returns nothing.
        if (!isInChannel()) {
            mAVContext.getAVEngineCallback().onError(AVEngineConstant.ErrorCode.ERR_NOT_INCHANNEL);
            return;
        }
        RenewTokenReq req = new RenewTokenReq();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.sid = mConfig.sid;
        req.uid = mConfig.uid;
        // A null token is sent as empty, but the stored token and the token manager get the value
        // as passed.
        req.token = token == null ? "" : token;
        lbs().sendRequest(req, new BaseLbsOperation<RenewTokenRes>() {
            @Override
            public void onRes(RenewTokenRes res) {
                // A refused renewal keeps the earlier mToken and reports the rejected token to the
                // token manager.
                if (!res.isSuccess()) {
                    Log.e(TAG, "renewToken refused: " + res);
                    mAVContext.getTokenManager().onTokenVerifyError(token);
                    mAVContext.getAVEngineCallback().onError(AVEngineConstant.ErrorCode.ERR_TOKEN_INVALIDED);
                    return;
                }
                // Only an accepted token replaces mToken and reschedules the expiry task with the
                // new remaining seconds.
                mToken = token;
                mAVContext.getTokenManager().updateTokenExpireTask(token, res.tokenRemainSeconds);
                UserEvent event = new UserEvent(26);
                event.put("token", token);
                event.put("tokenType", (short) 1);
                event.put("tokenLeftTs", res.tokenRemainSeconds);
                event.put("tokenRemainSeconds", res.tokenRemainSeconds);
                notifyEvent(event);
            }
        });
    }

    @Override
    public void regetChannelReq(long sid, long uid) {
        RegetChannelReq req = new RegetChannelReq();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.sid = sid;
        req.uid = uid;
        lbs().sendRequest(req, new BaseLbsOperation<RegetChannelRes>() {
            @Override
            public void onRes(RegetChannelRes res) {
                // The answer is ignored if it failed or if its sid is no longer the current main
                // sid, for example after a leave reset sid to 0.
                if (!res.isSuccess() || res.sid != mConfig.sid) {
                    Log.e(TAG, "reget failed or stale: " + res);
                    return;
                }
                // Audio gets the media proxy list and video gets the video proxy list from the
                // same answer.
                mAVContext.getAudioService().onRegetChannelRes(res.sid, res.mediaProxyInfos);
                mAVContext.getVideoService().onRegetChannelRes(res.sid, res.videoProxyInfos);
            }
        });
    }

    // ======================= profile, mode and role =======================

    @Override
    public void setChannelProfile(int mode) {
        // Stored first, so the communication-mode update that follows runs with the new profile
        // already in the config.
        mConfig.channelProfile = mode;
        mAVContext.getAudioService().updateUseCommunicationMode();
    }

    @Override
    public void setChannelMode(int channelMode) {
        // Only stored here; nothing is sent to any service.
        mConfig.channelMode = channelMode;
    }

    @Override
    public void setClientRole(int role) {
        LogUtil.info(TAG, "setClientRole: " + role);
        // Unlike correctClientRole, this also sends the role to the server, but only when in a
        // channel with role sync on.
        applyClientRole(role);
        if (isInChannel() && mConfig.isRoleSyncEnabled()) {
            mAVContext.getUserMicConnector().sendClientRoleToServer(role);
        }
    }

    @Override
    public void correctClientRole(int role) {
        LogUtil.info(TAG, "correctClientRole: " + role);
        applyClientRole(role);
    }

    /** Out of a channel the role is only kept: the services take it when they are prepared. */
    private void applyClientRole(int role) {
        // Kept even out of a channel; onJoinSuccess later hands mConfig.clientRole to the services
        // and the room session.
        mConfig.clientRole = role;
        // The room session switches role whether or not a channel is joined.
        mRoomSession.switchRole(role);
        if (isInChannel()) {
            mAVContext.getAudioService().setClientRole(role);
            mAVContext.getVideoService().setClientRole(role);
        }
    }

    // ======================= channel users =======================

    @Override
    public void addChannelCallback(IChannelCallback callback) {
        mChannelUserManager.addChannelCallback(callback);
    }

    @Override
    public void removeChannelCallback(IChannelCallback callback) {
        mChannelUserManager.removeChannelCallback(callback);
    }

    @Override
    public Map<Long, ChannelMicUser> getChannelUser() {
        return mChannelUserManager.getMicUsers();
    }

    @Override
    public void onMicUserUpdate(long sid, Map<Long, ChannelMicUser> micUsers) {
        mChannelUserManager.onMicUserUpdate(sid, micUsers);
    }

    @Override
    public void queryChannelUsers(int uri, @NonNull OnChannelUsersCallback callback) {
        // Out of a channel, the query fails at once through the callback.
        if (!isInChannel()) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_NOT_INCHANNEL);
            return;
        }
        mChannelUserQuery.query(uri, callback);
    }

    @Override
    public void onQueryChannelUserListResult(long[] cookies) {
        // Both the result and the timeout arrive as cookie arrays and are passed to the query
        // helper.
        mChannelUserQuery.handleResult(cookies);
    }

    @Override
    public void onQueryChannelUserListTimeout(long[] cookies) {
        mChannelUserQuery.handleTimeout(cookies);
    }

    @Override
    public void setChannelPriorityUids(String channelName, String optionInfo, long appid,
                                       List<Long> users, @NonNull OnSetPriorityUidListCallback callback) {
        // The name must match the current main channel, so a PK channel's name is refused.
        if (!isInChannel() || !TextUtils.equals(channelName, mConfig.channelName)) {
            callback.onFailed(AVEngineConstant.ErrorCode.ERR_NOT_INCHANNEL);
            return;
        }
        // A null list becomes an empty array, so an empty priority list still goes to both
        // services.
        long[] uids = new long[users == null ? 0 : users.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = users.get(i);
        }
        mAVContext.getAudioService().setSeatUids(uids);
        mAVContext.getVideoService().setRoomPrioUserList(mConfig.sid, uids);
        // Success is reported straight after the calls, without waiting for any answer.
        callback.onSuccess();
    }

    @Override
    public void setChannelExtraData(String channelName, String userName, String extDataStr) {
        PkChannel pkChannel = mConfig.pkChannel;
        // The PK channel is checked first, so a name equal to both is stored under the PK sid, and
        // a name matching neither stores nothing.
        if (pkChannel != null && TextUtils.equals(channelName, pkChannel.channelName)) {
            sChannelExtraInfos.put(pkChannel.sid, extDataStr == null ? "" : extDataStr);
        } else if (isInChannel() && TextUtils.equals(channelName, mConfig.channelName)) {
            sChannelExtraInfos.put(mConfig.sid, extDataStr == null ? "" : extDataStr);
        }
    }

    // ======================= CDN transcoding =======================

    @Override
    public int setLiveTranscoding(LiveTranscoding transcoding) {
        // The argument is checked before the channel state, so a null transcoding out of a channel
        // gives ERR_INVALID_ARGUMENT.
        if (transcoding == null) {
            return AVEngineConstant.ErrorCode.ERR_INVALID_ARGUMENT;
        }
        if (!isInChannel()) {
            return AVEngineConstant.ErrorCode.ERR_NOT_INCHANNEL;
        }
        // The app's struct is wrapped in the media layer's own LiveTranscoding type, together with
        // the main uid and sid.
        return MediaCrossPlatformApi.instance().setLiveTranscoding(mConfig.uid, mConfig.sid,
                new com.ralbevan.mobile.mediasdk.LiveTranscoding(transcoding));
    }

    @Override
    public void stopLiveTranscoding() {
        // Stopping makes no check and doesn't depend on being in a channel.
        MediaCrossPlatformApi.instance().stopLiveTranscoding();
    }

    @Override
    public int addPublishStreamUrl(String url) {
        return publishStreamUrl(true, url);
    }

    @Override
    public int removePublishStreamUrl(String url) {
        return publishStreamUrl(false, url);
    }

    private int publishStreamUrl(boolean add, String url) {
        // Same order of checks as setLiveTranscoding; once they pass, ERR_NONE is returned
        // whatever the media layer does.
        if (TextUtils.isEmpty(url)) {
            return AVEngineConstant.ErrorCode.ERR_INVALID_ARGUMENT;
        }
        if (!isInChannel()) {
            return AVEngineConstant.ErrorCode.ERR_NOT_INCHANNEL;
        }
        // One call adds or removes, chosen by the flag, with 0 always passed as the third
        // argument.
        MediaCrossPlatformApi.instance().setRtmpUrlRes(add, url, 0, mConfig.sid);
        return AVEngineConstant.ErrorCode.ERR_NONE;
    }

    // ======================= room privacy =======================

    @Override
    public void switchToPrivateRoom(String key, Set<Long> whiteUids, RoomOperateCallback callback) {
        // Wrapped so that a success also sends the room-type event with type 1; updateWhiteUids
        // and updateBlackList pass the caller's callback unwrapped.
        mRoomSession.switchToPrivateRoom(mConfig.clientRole, key, whiteUids, roomTypeCallback(1, callback));
    }

    @Override
    public void updateWhiteUids(String key, Set<Long> uids, Set<Long> whiteUids, RoomOperateCallback callback) {
        mRoomSession.updateWhiteUids(mConfig.clientRole, key, uids, whiteUids, callback);
    }

    @Override
    public void switchToPublicRoom(Set<Long> uids, Set<Long> whiteUids, RoomOperateCallback callback) {
        // The public switch uses room type 0.
        mRoomSession.switchToPublicRoom(uids, mConfig.clientRole, whiteUids, roomTypeCallback(0, callback));
    }

    @Override
    public void updateBlackList(String key, Set<Long> blackUids, Set<Long> whiteUids, RoomOperateCallback callback) {
        mRoomSession.updateBlackList(mConfig.clientRole, key, blackUids, whiteUids, callback);
    }

    @Override
    public void kickUser(String key, Set<Long> uids, int kickMode, RoomOperateCallback callback) {
        // The event records how many uids are kicked before the request goes out, so uids can't be
        // null here.
        UserEvent event = new UserEvent(32);
        event.put("kickSize", uids.size());
        notifyEvent(event);
        mRoomSession.kickUser(mConfig.clientRole, key, uids, kickMode, callback);
    }

    @Override
    public void kickAll(String key, int kickMode, RoomOperateCallback callback) {
        mRoomSession.kickAll(mConfig.clientRole, key, kickMode, callback);
    }

    /** Reports the room type the server took, then answers the caller. */
    private RoomOperateCallback roomTypeCallback(int roomType, RoomOperateCallback callback) {
        // Failures pass through unchanged and send no event.
        return new RoomOperateCallback() {
            @Override
            public void onSuccess() {
                // The event goes out before the caller's onSuccess.
                UserEvent event = new UserEvent(31);
                event.put("roomType", (byte) roomType);
                notifyEvent(event);
                callback.onSuccess();
            }

            @Override
            public void onFailed(int resCode) {
                callback.onFailed(resCode);
            }
        };
    }
}
