/*
 * Callbacks are delivered through IChannelManagerEx.addChannelCallback. The channel and the PK
 * channel each have their own join and leave pair, and mic seats have a separate join and leave
 * pair.
 */
package sg.bigo.opensdk.api;

import sg.bigo.opensdk.api.struct.ChannelMicUser;

/**
 * Channel events for the engine's own modules (not the app): join and leave of the channel and the
 * PK channel, and users taking or leaving a mic seat.
 */
public interface IChannelCallback {

    /**
     * elapsed is a long here, while the elapsed values in IAVEngineCallbackEx are ints.
     */
    void onJoinChannel(long sid, long elapsed);

    void onLeaveChannel();

    /**
     * pkSid is the PK channel's own id, separate from the sid given to onJoinChannel.
     */
    void onJoinPkChannel(long pkSid);

    void onLeavePkChannel();

    /**
     * Both join and leave pass the whole ChannelMicUser, not just its uid.
     */
    void onMicUserJoin(ChannelMicUser user);

    void onMicUserLeave(ChannelMicUser user);

    /**
     * No-op base, so a module overrides only the events it needs.
     */
    class Simple implements IChannelCallback {
        @Override
        public void onJoinChannel(long sid, long elapsed) {
        }

        @Override
        public void onLeaveChannel() {
        }

        @Override
        public void onJoinPkChannel(long pkSid) {
        }

        @Override
        public void onLeavePkChannel() {
        }

        @Override
        public void onMicUserJoin(ChannelMicUser user) {
        }

        @Override
        public void onMicUserLeave(ChannelMicUser user) {
        }
    }
}
