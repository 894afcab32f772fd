/*
 * Keeps the mic users of the main channel and of a PK channel, each stored under its own sid.
 * Every update is diffed against the map stored before it, and the difference is reported as
 * leaves and joins. Leaves and joins go to the registered IChannelCallbacks and to the engine
 * callback. handleJoinChannel or handleJoinPKChannel must set a sid before updates for that sid
 * are accepted. Leaving a PK channel reports that channel's users as offline. Leaving the main
 * channel notifies callbacks and then clears all state.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.utils.Log;

import app.log.LogUtil;
import app.audio.ChannelConfig;

public class ChannelUserManager {
    private static final String TAG = Constants.getLogTag(ChannelUserManager.class);

    @NonNull
    private final Set<IChannelCallback> mChannelCallbacks = new HashSet<>();
    @NonNull
    private final Map<Long, Map<Long, ChannelMicUser>> mMicUsers = new HashMap<>();
    @NonNull
    private final IAVContext mIAVContext;
    private long mSid;
    private long mPkSid;

    public ChannelUserManager(@NonNull IAVContext iavContext) {
        mIAVContext = iavContext;
    }

    private void handleUserJoined(@NonNull ChannelMicUser user) {
        LogUtil.info(TAG, "handleUserJoined: " + user);
        dispatchMicUserJoin(user);
        // owner not notify to developer
        ChannelConfig config = mIAVContext.getMediaSdkState();
        // The owner still reaches the IChannelCallbacks through dispatchMicUserJoin; only the
        // engine-level onUserJoined skips it.
        if (user.uid != config.ownerUid) {
            mIAVContext.getAVEngineCallback()
                    .onUserJoined(user, mIAVContext.getStatisticsManager().getElapsedTsFromJoinChannel());
        }
    }

    private void handleUserOffline(@NonNull ChannelMicUser user) {
        LogUtil.info(TAG, "handleUserOffline: " + user);
        dispatchMicUserLeave(user);
        // owner not notify to developer
        ChannelConfig config = mIAVContext.getMediaSdkState();
        if (user.uid != config.ownerUid) {
            // The engine callback always gets 0 as the second argument here, whichever path caused
            // the leave.
            mIAVContext.getAVEngineCallback().onUserOffline(user, 0);
        }
    }

    private void dispatchMicUserJoin(ChannelMicUser user) {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onMicUserJoin(user);
        }
    }

    private void dispatchMicUserLeave(ChannelMicUser user) {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onMicUserLeave(user);
        }
    }

    private void reset() {
        mSid = 0L;
        mPkSid = 0L;
        mMicUsers.clear();
    }

    public void addChannelCallback(IChannelCallback callback) {
        if (callback != null) {
            mChannelCallbacks.add(callback);
        }
    }

    public void removeChannelCallback(IChannelCallback callback) {
        mChannelCallbacks.remove(callback);
    }

    public void handleJoinChannel(long sid, long elapsed) {
        mSid = sid;
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onJoinChannel(sid, elapsed);
        }
    }

    public void handleLeaveChannel() {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onLeaveChannel();
        }
        // Runs after the callbacks, so the listeners still see the old sid and user maps while
        // onLeaveChannel runs.
        reset();
    }

    public void onMicUserUpdate(long sid, Map<Long, ChannelMicUser> currentMicUsers) {
        LogUtil.info(TAG, "onMicUserUpdate, sid: " + sid + ", currentMicUsers: " + currentMicUsers);
        // Both sids start at 0 and return to 0 after reset. Until a join sets them, only an update
        // for sid 0 passes this check.
        if (sid != mSid && sid != mPkSid) {
            Log.e(TAG, "can not update mic info for invalid sid: " + sid);
            return;
        }
        Map<Long, ChannelMicUser> oldMicUsers = mMicUsers.get(sid);
        if (oldMicUsers == null) {
            oldMicUsers = new HashMap<>();
        }

        // The new map replaces the old one before the diff, so a listener that calls getMicUsers
        // during the callbacks already sees the new set.
        mMicUsers.put(sid, currentMicUsers);

        // Leaves are reported before joins. Example: old keys {1,2} and new keys {2,3} report 1
        // offline first, then 3 joined; key 2 produces no event.
        for (Map.Entry<Long, ChannelMicUser> entry : oldMicUsers.entrySet()) {
            if (!currentMicUsers.containsKey(entry.getKey())) {
                handleUserOffline(entry.getValue());
            }
        }

        for (Map.Entry<Long, ChannelMicUser> entry : currentMicUsers.entrySet()) {
            if (!oldMicUsers.containsKey(entry.getKey())) {
                handleUserJoined(entry.getValue());
            }
        }
    }

    public void handleJoinPKChannel(long pkSid) {
        mPkSid = pkSid;
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onJoinPkChannel(pkSid);
        }
    }

    public void handleLeavePKChannel() {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onLeavePkChannel();
        }
        // PK mic users are removed from mMicUsers on leaving PK and reported as offline.
        Map<Long, ChannelMicUser> pkUsers = mMicUsers.remove(mPkSid);
        // mPkSid is zeroed before the offline events are sent. Late updates for the old PK sid are
        // then rejected, unless the main sid equals it.
        mPkSid = 0;
        if (pkUsers != null) {
            for (ChannelMicUser user : pkUsers.values()) {
                handleUserOffline(user);
            }
        }
    }

    @NonNull
    public Map<Long, ChannelMicUser> getMicUsers() {
        // Merges the maps of every sid into a fresh map. If a key appears under two sids, one
        // entry wins, and HashMap iteration order decides which.
        Map<Long, ChannelMicUser> results = new HashMap<>();
        for (Map<Long, ChannelMicUser> users : mMicUsers.values()) {
            results.putAll(users);
        }
        return results;
    }
}
