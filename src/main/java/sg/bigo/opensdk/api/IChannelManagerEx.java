/*
 * Adds to IChannelManager the callback list, the mic seat map, and the inputs that other modules
 * feed into it.
 */
package sg.bigo.opensdk.api;

import java.util.Map;

import sg.bigo.opensdk.api.struct.ChannelMicUser;

/**
 * The channel manager as the engine's own modules see it.
 */
public interface IChannelManagerEx extends IChannelManager {

    void addChannelCallback(IChannelCallback callback);

    void removeChannelCallback(IChannelCallback callback);

    /**
     * The users on the mic seats of the current channel, by uid.
     */
    Map<Long, ChannelMicUser> getChannelUser();

    void correctClientRole(int role);

    /**
     * Receives the same uid-to-ChannelMicUser map shape that getChannelUser returns.
     */
    void onMicUserUpdate(long sid, Map<Long, ChannelMicUser> micUsers);

    void onConnectionStateChanged(int state, int reason);

    void regetChannelReq(long sid, long uid);

    /**
     * Result and timeout take the same cookies array, so either outcome of a query can be tied
     * back to it by its cookies.
     */
    void onQueryChannelUserListResult(long[] cookies);

    void onQueryChannelUserListTimeout(long[] cookies);
}
