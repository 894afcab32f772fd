/*
 * Keeps the current room identity (role, uid, sid, channel name), set by initRoom and cleared by
 * leaveRoom, and uses it to send room-administration requests over the LBS link: switching between
 * private and public rooms, white-list and black-list updates, and kicks. Each public operation
 * first checks that a positive sid is stored and fails with -4 if not. It then fills a request
 * from the stored uid and sid, the caller's arguments and the app id, and sends it. The
 * asynchronous response goes through processRes to the caller's callback. Only the session fields
 * are guarded by the instance lock.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IRoomSessionOperater;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.utils.Log;

import app.proto.BaseResponse;
import rtc.media.engine.net.protocol.room.KickUserReq;
import rtc.media.engine.net.protocol.room.KickUserRes;
import rtc.media.engine.net.protocol.room.SetPrivateRoomReq;
import rtc.media.engine.net.protocol.room.SetPrivateRoomRes;
import rtc.media.engine.net.protocol.room.SwitchPublicRoomReq;
import rtc.media.engine.net.protocol.room.SwitchPublicRoomRes;
import rtc.media.engine.net.protocol.room.UpdateBlackListReq;
import rtc.media.engine.net.protocol.room.UpdateBlackListRes;
import app.lbs.link2.BaseLbsOperation;
import app.lbs.link2.LbsApi;
import app.lbs.link2.LbsLinkManager;

public class RoomSessionOperater implements IRoomSessionOperater {
	private static final String TAG = Constants.getLogTag(RoomSessionOperater.class);
	/**
	 * Taken from the context once at construction. Every send casts it to LbsLinkManager, so the
	 * context's LBS object must be of that type.
	 */
	private LbsApi mILbs;
	private IAVContext mAVContext;
	/**
	 * Set to -1 by leaveRoom; in this class it is only read by the checkInRoom log.
	 */
	private int mRole;
	private long mUid;
	/**
	 * Zero or negative means not in a room; checkInRoom uses it as the only gate for every
	 * operation.
	 */
	private long mSid;
	private String mChannelName;

	public RoomSessionOperater(IAVContext iAVContext) {
		mAVContext = iAVContext;
		mILbs = iAVContext.getLbs();
	}

	/**
	 * Reads mSid under the lock but calls the callback outside it. Returns false after reporting
	 * -4, so each caller can simply return.
	 */
	private boolean checkInRoom(RoomOperateCallback callback) {
		boolean isLegal = true;
		synchronized (this) {
			if (mSid <= 0) {
				Log.e(TAG, "isLegal mSid " + mSid + " mRole " + mRole);
				isLegal = false;
			}
		}
		if (!isLegal) {
			callback.onFailed(-4);
			return false;
		}
		return true;
	}

	/**
	 * Runs when the response arrives, so the logged channel name and sid are the current ones, not
	 * those from when the request was sent. A failure passes the server's resCode through
	 * unchanged.
	 */
	private void processRes(BaseResponse response,  RoomOperateCallback callback) {
		Log.i(TAG, "Res " + mChannelName + " " + mSid + " processRes: " + response.toString());
		if (response.isSuccess()) {
			callback.onSuccess();
		} else {
			callback.onFailed(response.resCode);
		}
	}

	/**
	 * Shared by switchToPrivateRoom (whiteRoom false, so isPrivate 0) and updateWhiteUids (true,
	 * so 1). The caller's sets are assigned to the request by reference.
	 */
	private SetPrivateRoomReq generatesetPrivateRoomReq(int role, String key, boolean whiteRoom, Set<Long> uids, Set<Long> whiteUids) {
		SetPrivateRoomReq req = new SetPrivateRoomReq();
		req.sid = mSid;
		req.uid = mUid;
		req.role = role;
		req.key = key;
		req.isPrivate = whiteRoom ? 1 : 0;
		req.uids = uids;
		req.whiteUids = whiteUids;
		req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
		Log.i(TAG, "Req " + mChannelName + " " + mSid + "generatesetPrivateRoomReq: " + req.toString());
		return req;
	}

	/**
	 * kickUser passes all=false with the caller's uids; kickAll passes true with an empty set. The
	 * uids are added into the request's own set.
	 */
	private KickUserReq generateKickUserReq(int role, String key, boolean all, int kickMode, Set<Long> uids) {
		KickUserReq req = new KickUserReq();
		req.uid = mUid;

		req.sid = mSid;
		req.kickMode = kickMode;
		req.kickAll = all ? 1 : 0;
		req.role = role;
		req.key = key;
		req.uids.addAll(uids);
		req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
		Log.i(TAG, "Req " + mChannelName + " " + mSid + " generateKickUserReq: " + req.toString());
		return req;
	}

	@Override
	public synchronized void initRoom(int role, long uid, long sid, String channelName) {
		Log.i(TAG, "initRoom "
				+ " role = [" + role + "]"
				+ " uid = [" + uid + "]"
				+ " sid = [" + sid + "]"
				+ " channelName = [" + channelName + "]"
				+ " ");
		mRole = role;
		mUid = uid;
		mSid = sid;
		mChannelName = channelName;
	}

	@Override
	public synchronized void switchRole(int newRole) {
		Log.i(TAG, "switchRole "
				+ " role = [" + newRole + "]"
				+ " ");
		mRole = newRole;
	}

	@Override
	public synchronized void leaveRoom() {
		Log.i(TAG, "leaveRoom");
		mRole = -1;
		mUid = 0L;
		mSid = 0L;
		mChannelName = "";
	}

	@Override
	public void switchToPrivateRoom(int role, String key, Set<Long> uids,  RoomOperateCallback callback) {
		// The room check runs first, so a caller that is not in a room gets -4 even when the set
		// is empty.
		if (!checkInRoom(callback)) {
			return;
		}
		// An empty target set is rejected with -8 without sending anything.
		if (uids.isEmpty()) {
			callback.onFailed(-8);
			return;
		}

		// The private switch always sends an empty white-list set.
		SetPrivateRoomReq req = generatesetPrivateRoomReq(role, key, false, uids, new HashSet<>());
		Log.i(TAG, "Req " + mChannelName + " " + mSid + " switchToPrivateRoom: " + req.toString());
		((LbsLinkManager) mILbs).sendRequest(req, new BaseLbsOperation<SetPrivateRoomRes>() {
			@Override
			public void onRes(SetPrivateRoomRes res) {
				processRes(res, callback);
			}
		});
	}

	@Override
	public void updateWhiteUids(int role, String key, Set<Long> uids, Set<Long> whiteUids,  RoomOperateCallback callback) {
		if (!checkInRoom(callback)) {
			return;
		}
		// Fails with -9 if the white list contains the local uid (mUid).
		if (whiteUids.contains(mUid)) {
			callback.onFailed(-9);
			return;
		}

		SetPrivateRoomReq req = generatesetPrivateRoomReq(role, key, true, uids, whiteUids);
		Log.i(TAG, "Req " + mChannelName + " " + mSid + " updateWhiteList: " + req.toString());
		((LbsLinkManager) mILbs).sendRequest(req, new BaseLbsOperation<SetPrivateRoomRes>() {
			@Override
			public void onRes(SetPrivateRoomRes res) {
				processRes(res, callback);
			}
		});
	}

	@Override
	public void switchToPublicRoom(Set<Long> uids, int role,  Set<Long> whiteUids,  RoomOperateCallback callback) {
		if (!checkInRoom(callback)) {
			return;
		}

		// Built inline rather than through a builder; unlike the other requests, no key is set.
		SwitchPublicRoomReq req = new SwitchPublicRoomReq();
		req.sid = mSid;
		req.uid = mUid;
		req.role = role;
		req.uids = uids;
		req.whiteUids = whiteUids;
		req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
		Log.i(TAG, "Req " + mChannelName + " " + mSid + " switchToPublicRoom: " + req.toString());
		((LbsLinkManager) mILbs).sendRequest(req, new BaseLbsOperation<SwitchPublicRoomRes>() {
			@Override
			public void onRes(SwitchPublicRoomRes res) {
				processRes(res, callback);
			}
		});
	}

	@Override
	public void updateBlackList(int role, String key, Set<Long> blackUids, Set<Long> whiteUids,  RoomOperateCallback callback) {
		if (!checkInRoom(callback)) {
			return;
		}

		UpdateBlackListReq req = new UpdateBlackListReq();
		req.uid = mUid;
		req.sid = mSid;
		req.role = role;
		req.key = key;
		// The caller's sets are copied into the request's own sets, so later changes to them do
		// not reach the request.
		req.blackUids.addAll(blackUids);
		req.whiteUids.addAll(whiteUids);
		req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
		Log.i(TAG, "Req " + mChannelName + " " + mSid + " updateBlackList: " + req.toString());
		((LbsLinkManager) mILbs).sendRequest(req, new BaseLbsOperation<UpdateBlackListRes>() {
			@Override
			public void onRes(UpdateBlackListRes res) {
				processRes(res, callback);
			}
		});
	}

	@Override
	public void kickUser(int role, String key, Set<Long> uids, int kickMode,  RoomOperateCallback callback) {
		if (!checkInRoom(callback)) {
			return;
		}
		// No extra log here; generateKickUserReq already logs the request.
		KickUserReq req = generateKickUserReq(role, key, false, kickMode, uids);
		((LbsLinkManager) mILbs).sendRequest(req, new BaseLbsOperation<KickUserRes>() {
			@Override
			public void onRes(KickUserRes res) {
				processRes(res, callback);
			}
		});
	}

	@Override
	public void kickAll(int role, String key, int kickMode,  RoomOperateCallback callback) {
		if (!checkInRoom(callback)) {
			return;
		}
		KickUserReq req = generateKickUserReq(role, key, true, kickMode, new HashSet<>());
		((LbsLinkManager) mILbs).sendRequest(req, new BaseLbsOperation<KickUserRes>() {
			@Override
			public void onRes(KickUserRes res) {
				processRes(res, callback);
			}
		});
	}

}
