/*
 * Unlike IChannelPrivacyCtrl, every request here takes the caller's role explicitly. initRoom
 * takes the role, uid, sid and channel name of the session.
 */
package sg.bigo.opensdk.api;

import java.util.Set;

import sg.bigo.opensdk.api.callback.RoomOperateCallback;

/**
 * The room session of the channel the engine is in, and the privacy and kick requests on it.
 */
public interface IRoomSessionOperater {

    void initRoom(int role, long uid, long sid, String channelName);

    void switchRole(int newRole);

    void leaveRoom();

    void switchToPrivateRoom(int role, String key, Set<Long> uids, RoomOperateCallback callback);

    void updateWhiteUids(int role, String key, Set<Long> uids, Set<Long> whiteUids, RoomOperateCallback callback);

    /**
     * uids comes before role here, unlike the other calls where role is first, so check the
     * argument order when calling.
     */
    void switchToPublicRoom(Set<Long> uids, int role, Set<Long> whiteUids, RoomOperateCallback callback);

    void updateBlackList(int role, String key, Set<Long> blackUids, Set<Long> whiteUids, RoomOperateCallback callback);

    void kickUser(int role, String key, Set<Long> uids, int kickMode, RoomOperateCallback callback);

    void kickAll(int role, String key, int kickMode, RoomOperateCallback callback);
}
