/*
 * Tracks the microphone-seat lists of the main channel and the PK channel, and drives the local
 * client's on-mic or off-mic role to the media servers. Channel callbacks record the sids and
 * reset everything on leave. Connect listeners on the audio (MS) and video (VS) services record
 * whether each is connected. sendClientRoleToServer keeps at most one role request in flight and
 * holds the latest different wish as pending. Result and timeout handlers then send that pending
 * role or reconcile through checkClientRole. Every incoming seat list goes through updateMicState.
 * It drops versions that are not newer than the last one seen and pushes users and mute flags to
 * the channel, audio and video managers.
 */
package sg.bigo.opensdk.api.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.utils.Log;

import app.audio.AudioStateListener;
import app.audio.ChannelConfig;
import app.audio.PkChannel;
import app.rtm.proto.MicUserInfo;
import app.log.LogUtil;

public class UserMicConnector implements IUserMicConnector {

	private static final String TAG = Constants
			.getLogTag(UserMicConnector.class);

	private IAVContext mAvContext;
	/**
	 * When false, sendClientRoleToServer only queues the role; onMSConnectStateChanged sends it on
	 * reconnect. It also decides whether a VS timeout can retry through MS.
	 */
	private boolean mMSConnected;
	/**
	 * Only used to decide whether a timed-out MS send can retry through VS.
	 */
	private boolean mVSConnected;

	private long mSid;
	/**
	 * Last accepted seat-list version for the main sid. Updates at or below it are dropped; reset
	 * sets it to 0.
	 */
	private long mMicOrderVersion;
	private long mPKSid;
	/**
	 * Same rule as mMicOrderVersion, kept separately for the PK sid.
	 */
	private long mPkMicOrderVersion;

	// -1 表示目前没有发送
	private int mSendingClientRole = ROLE_NONE;
	/**
	 * A single slot holding the latest requested role not yet sent, so a newer request overwrites
	 * an older one.
	 */
	private int mPendingClientRole = ROLE_NONE;

	private static final int ROLE_NONE = -1;

	/**
	 * Passed unchanged as the mic-number argument of every sendClientRole call in this class.
	 */
	private static final int DEFAULT_MIC_NUM = 65535;

	/**
	 * Flag bit 0 means audio muted and bit 1 means video muted; both set gives 3.
	 */
	private static final int AUDIO_MUTED_MASK = 1;

	private static final int VIDEO_MUTED_MASK = 2;

	/**
	 * Allows at most one timeout retry per outstanding send. Any result and reset clear it.
	 */
	private boolean mHasRetry;

	public UserMicConnector(IAVContext context) {
		mAvContext = context;

		mAvContext.getChannelManager().addChannelCallback(
				new IChannelCallback.Simple() {
					@Override
					public void onLeaveChannel() {
						reset();
					}

					@Override
					public void onJoinChannel(long sid, long randomUid) {
						mSid = sid;
					}

					@Override
					public void onJoinPkChannel(long pkSid) {
						mPKSid = pkSid;
					}

					@Override
					public void onLeavePkChannel() {
						// Pushes an empty seat list one version above the last, so the version
						// check accepts it and the managers drop the PK users before the PK sid is
						// forgotten. For example, a last version of 7 sends 8, and 8 > 7 passes.
						updateMicState(mPKSid, mPkMicOrderVersion + 1, 0,
								Collections.emptyMap());
						// 清空后，下次上麦要从0版本开始
						mPKSid = 0;
						mPkMicOrderVersion = 0;
					}
				});
		// Only MS connects trigger a pending send; VS connects just record the state.
		mAvContext.getVideoService().addConnectStateListener((AudioStateListener) this::onVSConnectStateChanged);
		mAvContext.getAudioService().addConnectStateListener(this::onMSConnectStateChanged);
	}

	/**
	 * Caller must hold the lock. Called when the in-flight send ends. A pending role is sent and
	 * becomes the in-flight one (true); otherwise nothing stays in flight (false), and callers
	 * then reconcile with checkClientRole.
	 */
	private boolean trySendPendingClientRoleLocked() {
		if (mPendingClientRole != ROLE_NONE) {

			doSendClientRoleLocked(mPendingClientRole);
			mPendingClientRole = ROLE_NONE;
			return true;
		} else {
			mSendingClientRole = ROLE_NONE;
			return false;
		}
	}

	/**
	 * 向ms发送上麦的clientRole
	 */
	private void doSendClientRoleLocked(int newClientRole) {
		LogUtil.info(TAG, "doSendClientRoleLocked: " + newClientRole);
		mSendingClientRole = newClientRole;
		boolean onmic = newClientRole == 1;
		mAvContext.getAudioService().sendClientRole(mSid, onmic, DEFAULT_MIC_NUM, true,
				getMuteFlag());
	}

	/**
	 * sendClientRoleToSD后sdk的回包没有回来
	 * 
	 * @param source
	 *            2为ms,其他为vs
	 */
	private void doSendClientRoleLocked(int newClientRole, int source) {
		LogUtil.info(TAG, "doSendClientRoleLocked: " + newClientRole
				+ ",source: " + source);
		mSendingClientRole = newClientRole;
		boolean onmic = newClientRole == 1;
		if (source == 2) {
			mAvContext.getAudioService().sendClientRole(mSid, onmic, DEFAULT_MIC_NUM, true,
					getMuteFlag());
		} else {
			mAvContext.getVideoService().sendClientRole(mSid, onmic, DEFAULT_MIC_NUM, true,
					getMuteFlag());
		}
	}

	private boolean isSending() {
		return mSendingClientRole != ROLE_NONE;
	}

	private synchronized void onVSConnectStateChanged(boolean connected) {
		LogUtil.info(TAG, "onVSConnectStateChanged: " + connected);
		mVSConnected = connected;
	}

	private synchronized void onMSConnectStateChanged(boolean connected) {
		LogUtil.info(TAG, "onMSConnectStateChanged: " + connected);
		mMSConnected = connected;

		// Sends the queued role only when nothing is in flight, so a reconnect does not duplicate
		// a send.
		if (connected && !isSending()) {
			trySendPendingClientRoleLocked();
		}
	}

	/**
	 * If the local uid is in the seat list, a listener role (0) is corrected to 1 and 0→1 is
	 * reported. If not, the role is corrected to 0 only when role sync is enabled, and 1→0 is
	 * reported. The callback fires even if the role was already right.
	 */
	private void checkClientRole() {
		ChannelMicUser user = mAvContext.getChannelManager().getChannelUser()
				.get(mAvContext.getMediaSdkState().uid);
		LogUtil.info(TAG, "checkClientRole: " + user);
		if (user != null) {
			boolean isCurrentListener = mAvContext.getMediaSdkState().clientRole == 0;
			if (isCurrentListener) {
				mAvContext.getChannelManager().correctClientRole(1);
			}

			// 已经在用户列表中，表明是在上麦状态
			mAvContext.getAVEngineCallback().onClientRoleChanged(0, 1, user);

		} else {

			if (mAvContext.getMediaSdkState().isRoleSyncEnabled()) {
				mAvContext.getChannelManager().correctClientRole(0);
			}

			// 不在用户列表中，表示是下麦状态
			mAvContext.getAVEngineCallback().onClientRoleChanged(1, 0, null);
		}
	}

	/**
	 * Pairs of longs: uid, then a packed value with role in the high 32 bits, flag in bits 16–31
	 * and micIndex in the low 16. For example, 0x0000000100030005 gives role 1, flag 3 (both
	 * muted) and micIndex 5. A null or odd-length array returns null, which updateMicState
	 * ignores. names needs at least count entries.
	 */
	@Nullable
	private Map<Long, ChannelMicUser> parseChannelMicUser(String channelName,
			long sid, long[] micInfo, String[] names) {
		if (micInfo == null || micInfo.length % 2 != 0) {
			Log.e(TAG, "mic info invalid: " + Arrays.toString(micInfo));
			return null;
		}

		Map<Long, ChannelMicUser> map = new HashMap<>();

		// 每个用户占两个long：uid，以及打包的role、flag、micIndex
		int count = micInfo.length / 2;
		for (int i = 0; i < count; i++) {
			int op = 2 * i;
			long uid = micInfo[op];
			long packeted = micInfo[op + 1];
			int role = (int) (packeted >>> 32);
			int micIndex = (int) (packeted) & 0xFFFF;
			int flag = (int) (packeted >>> 16) & 0xFFFF;

			boolean isDisabledVideo = (flag & VIDEO_MUTED_MASK) != 0;
			boolean isDisabledAudio = (flag & AUDIO_MUTED_MASK) != 0;
			ChannelMicUser user = new ChannelMicUser(channelName, sid, uid,
					micIndex, isDisabledVideo, isDisabledAudio, role,
					names[i]);
			map.put(uid, user);
		}

		return map;
	}

	/**
	 * A sid equal to mPKSid uses the PK counter and any other sid uses the main one. For example,
	 * with the last main version at 5, version 5 is ignored and 6 is accepted and stored.
	 */
	private void updateMicState(long sid, long version, int sourceMs,
			@Nullable Map<Long, ChannelMicUser> users) {
		LogUtil.info(TAG,
				"updateMicState: " + sid + ",version: " + version
						+ ",source: " + sourceMs + ",users: " + users);
		if (users == null) {
			Log.e(TAG, "users invalid, data format may wrong");
			return;
		}

		// 判断版本号，忽略过期通知
		if (sid == mPKSid) {
			if (version <= mPkMicOrderVersion) {
				Log.w(TAG, "ignore pk expire update event, newest: "
						+ mPkMicOrderVersion + ",expired: " + version);
				return;
			}
			mPkMicOrderVersion = version;
		} else {
			if (version <= mMicOrderVersion) {
				Log.w(TAG, "ignore expire update event, newest: "
						+ mMicOrderVersion + ",expired: " + version);
				return;
			}
			mMicOrderVersion = version;
		}

		// Splits the per-user mute state into uid-to-flag maps; an empty seat list gives empty
		// maps.
		Map<Long, Boolean> audios = new HashMap<>();
		Map<Long, Boolean> videos = new HashMap<>();
		for (ChannelMicUser value : users.values()) {
			audios.put(value.uid, value.audioMuted);
			videos.put(value.uid, value.videoMuted);
		}

		// The channel manager is updated first; onMicStatusUpdate reads its user list right after
		// this call to detect the local user's change.
		mAvContext.getChannelManager().onMicUserUpdate(sid, users);
		mAvContext.getAudioManager().onServerMutedStatusUpdate(sid, audios);
		mAvContext.getVideoManager().onServerMutedStatusUpdate(sid, videos);
	}

	/**
	 * 解析从lbs收到的mic用户信息，转换成大家统一使用的模型类
	 */
	private Map<Long, ChannelMicUser> parseChannelMicUser(String channelName, long sid, Map<Short, MicUserInfo> nowMicUsers) {
		Map<Long, ChannelMicUser> result = new HashMap<>();
		for (Map.Entry<Short, MicUserInfo> entry : nowMicUsers.entrySet()) {
			int micIndex = entry.getKey();
			MicUserInfo info = entry.getValue();

			long uid = info.uid;
			boolean isDisabledVideo = (info.flags & VIDEO_MUTED_MASK) != 0;
			boolean isDisabledAudio = (info.flags & AUDIO_MUTED_MASK) != 0;
			ChannelMicUser user = new ChannelMicUser(channelName, sid,
					uid, micIndex, isDisabledVideo, isDisabledAudio,
					info.role, info.name);
			result.put(info.uid, user);
		}
		return result;
	}

	/**
	 * 离开房间后，将状态重置
	 */
	private synchronized void reset() {
		// Only with role sync enabled and a known sid are VS and MS both told the client is off
		// mic before the state is cleared.
		if (mAvContext.getMediaSdkState().isRoleSyncEnabled()) {
			if (mSid > 0) {
				// 下麦
				mAvContext.getVideoService().sendClientRole(mSid, false,
						DEFAULT_MIC_NUM, true, getMuteFlag());

				mAvContext.getAudioService().sendClientRole(mSid, false,
						DEFAULT_MIC_NUM, true, getMuteFlag());
			} else {
				Log.w(TAG, "no need disable mic sid " + mSid);
			}
		}

		// Versions return to 0 so the next channel's first update, with any positive version, is
		// accepted.
		mSid = 0;
		mPKSid = 0;
		mMicOrderVersion = 0;
		mPkMicOrderVersion = 0;
		mVSConnected = false;
		mMSConnected = false;
		mSendingClientRole = ROLE_NONE;
		mPendingClientRole = ROLE_NONE;
		mHasRetry = false;
	}

	/**
	 * 获取上麦信息的flag
	 */
	private int getMuteFlag() {
		// The flag sent with the role uses the same bit layout the parsers decode, built from the
		// local mute state.
		boolean audioMuted = mAvContext.getMediaSdkState().audioMuted;
		boolean videoMuted = mAvContext.getMediaSdkState().videoMuted;

		if (videoMuted && audioMuted) {
			return VIDEO_MUTED_MASK
					| AUDIO_MUTED_MASK;
		} else if (videoMuted) {
			return VIDEO_MUTED_MASK;
		} else if (audioMuted) {
			return AUDIO_MUTED_MASK;
		} else
			return 0;
	}

	// ======================= API =======================

	@Override
	public synchronized void sendClientRoleToServer(int clientRole) {
		LogUtil.info(TAG, String.format(Locale.getDefault(),
				"sendClientRoleToServer,clientRole(%d),mSendingClientRole(%d),"
				+ "mSendingClientRole(%d)", clientRole, mSendingClientRole,
				mPendingClientRole));

		// clientRole的sdk规约值：0表示没上麦；1表示正在上麦
		if (clientRole != 0 && clientRole != 1) {
			Log.e(TAG, "client role invalid: " + clientRole);
			return;
		}

		// While MS is disconnected only the latest role is remembered, and nothing is marked in
		// flight.
		if (!mMSConnected) {
			LogUtil.info(TAG, " ms and vs both disconnected");
			mPendingClientRole = clientRole;
			return;
		}

		// 根据未完成和当前状态，做对应处理
		if (isSending()) {
			if (mSendingClientRole == clientRole) {
				mPendingClientRole = ROLE_NONE;
			}

			// 已经在等待发送同样的clientRole
			else if (mPendingClientRole == clientRole) {
				return;
			}

			// 修改状态
			else {
				mPendingClientRole = clientRole;
			}
		} else {
			doSendClientRoleLocked(clientRole);
		}
	}

	@Override
	public synchronized void onSendClientRoleResult(int sourceMs, long sid, long seqId,
			long resCode, long orderVersion, Map<Long, ChannelMicUser> nowMicSeats) {
		LogUtil.info(TAG, "onSendClientRoleResult "
				+ " sourceMs = [" + sourceMs + "]"
				+ " sid = [" + sid + "]"
				+ " seqId = [" + seqId + "]"
				+ " resCode = [" + resCode + "]"
				+ " orderVersion = [" + orderVersion + "]"
				+ " nowMicSeats = [" + nowMicSeats + "]"
				+ " ");
		mHasRetry = false;
		// A nonzero resCode is only logged; the seat list is still applied.
		if (resCode != 0) {
			Log.e(TAG, "onSendClientRoleResult error: " + resCode);
		}

		if (sid != mSid) {
			Log.w(TAG, "sid not equal: " + sid + "," + mSid);
			return;
		}

		updateMicState(sid, orderVersion, sourceMs, nowMicSeats);

		// If a queued role was just sent, reconciliation waits for that role's result.
		if (!trySendPendingClientRoleLocked()) {
			checkClientRole();
		}
	}

	@Override
	public synchronized void onSendClientRoleTimeout(long[] sids, int sourceMs) {
		Log.e(TAG, "onSendClientRoleTimeout: " + Arrays.toString(sids));
		// A timeout whose first sid is 0 is ignored completely, with no retry and no error.
		if (sids.length > 0 && sids[0] == 0) {
			Log.w(TAG, "sid 0, ignore timeout");
			return;
		}

		//如果vs或ms的上麦信息一直没收到回包，就切换vs或ms继发
		int newSource = -1;
		// Retry switches transport only if the other service is connected; otherwise newSource
		// stays -1 and no retry happens.
		if (sourceMs == 2 && mVSConnected) {
			newSource = 1;
		} else if (sourceMs == 1 && mMSConnected) {
			newSource = 2;
		}

		// A pending role takes priority over re-sending the in-flight one and is cleared once it
		// is sent.
		if (mSendingClientRole != ROLE_NONE
				&& newSource != -1 && !mHasRetry) {
			// 只重试一次
			mHasRetry = true;
			// 根据状态重试
			if (mPendingClientRole != ROLE_NONE) {
				doSendClientRoleLocked(mPendingClientRole,newSource);
				mPendingClientRole = ROLE_NONE;
			} else {
				doSendClientRoleLocked(mSendingClientRole,newSource);
			}
			Log.w(TAG, "retry to send clientRole to server "
					+ " + source "+newSource
					+ " mPendingClientRole "+mPendingClientRole
					+ " mSendingClientRole "+mSendingClientRole);

		} else if (!trySendPendingClientRoleLocked()) {
			checkClientRole();
			mAvContext.getAVEngineCallback().onError(-20);
		} else {
			Log.e(TAG, "sendClientRoleTimeout, do nothing");
		}
	}

	@Override
	public String getNowChannelNameBySid(long sid) {
		// Defaults to the main channel name. For the PK sid it returns the PK channel's name, read
		// under the state object's lock, or an empty string when no PK channel is set.
		String channelName = mAvContext.getMediaSdkState().channelName;
		if (sid == mPKSid) {
			PkChannel pkChannel;

			ChannelConfig mediaSdkState = mAvContext.getMediaSdkState();
			synchronized (mediaSdkState) {
				pkChannel = mediaSdkState.pkChannel;
			}
			channelName = pkChannel == null ? "" : pkChannel.channelName;
		}
		return channelName;
	}

	@Override
	public void onMicStatusUpdate(int sourceMs, long sid, long version,
			Map<Long, ChannelMicUser> nowMicUsers) {
		LogUtil.info(TAG, "onMicStatusUpdate "
				+ " sourceMs = [" + sourceMs + "]"
				+ " sid = [" + sid + "]"
				+ " version = [" + version + "]"
				+ " nowMicUsers = [" + nowMicUsers + "]"
				+ " ");

		// Only updates for the main or PK sid are applied.
		if (sid != mSid && sid != mPKSid) {
			Log.w(TAG, "sid not invalid: " + sid + ", currentSid: " + mSid
					+ ", pkSid: " + mPKSid);
			return;
		}

		// Snapshots whether the local uid is seated, before and after the update, to detect a
		// change caused by the update itself.
		boolean isOnMic = mAvContext.getChannelManager().getChannelUser()
				.get(mAvContext.getMediaSdkState().uid) != null;
		updateMicState(sid, version, sourceMs, nowMicUsers);
		boolean isOnMicNow = mAvContext.getChannelManager().getChannelUser()
				.get(mAvContext.getMediaSdkState().uid) != null;
		if (isOnMicNow != isOnMic && !isSending() && sid == mSid) {
			// 自己的上麦状态有变化且当前没有在发送时，多检查一次上下麦状态
			Log.w(TAG, "my mic status changed after update,before: " + isOnMic
					+ ",after: " + isOnMicNow);
			checkClientRole();
		}
	}

	@Override
	public void onMicStatusFromLbs(String channelName, long sid,
			long orderVersion, Map<Short, MicUserInfo> nowMicUsers) {
		// The version filter is applied in updateMicState; source 0 is only logged there.
		updateMicState(sid, orderVersion, 0,
				parseChannelMicUser(channelName, sid, nowMicUsers));
	}
}
