/*
 * Offers the same six operations as IRoomSessionOperater, but without the role argument; all of
 * them answer through RoomOperateCallback.
 */
package sg.bigo.opensdk.api;

import java.util.Set;

import sg.bigo.opensdk.api.callback.RoomOperateCallback;

/**
 * Room privacy and kick, for the channel's owner: the role and the room key come from the channel
 * the engine is in.
 */
public interface IChannelPrivacyCtrl {

    void switchToPrivateRoom(String key, Set<Long> whiteUids, RoomOperateCallback callback);

    void updateWhiteUids(String key, Set<Long> uids, Set<Long> whiteUids, RoomOperateCallback callback);

    /**
     * The only call in this interface that takes no key.
     */
    void switchToPublicRoom(Set<Long> uids, Set<Long> whiteUids, RoomOperateCallback callback);

    void updateBlackList(String key, Set<Long> blackUids, Set<Long> whiteUids, RoomOperateCallback callback);

    void kickUser(String key, Set<Long> uids, int kickMode, RoomOperateCallback callback);

    /**
     * Takes no uid set, unlike kickUser.
     */
    void kickAll(String key, int kickMode, RoomOperateCallback callback);
}
