package sg.bigo.opensdk.rtm;

/**
 * Channel send protocol
 */
public enum ChannelSendOpt {
    /**
     * Chooses how a channel message is sent: plain TCP or ensured delivery.
     */
    CHANNEL_TCP_SEND,
    CHANNEL_ENSURE_SEND
}
