/*
 * Stores the local user's channel state in plain public mutable fields that the audio and video
 * services and the channel managers share. Nothing in the class guards its fields, so the lock on
 * the instance matters only where callers take it. The three methods are shortcuts that read one
 * field each and compare it with a constant.
 */
package app.audio;

import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * The state of the local user in the current channel, shared by the audio and video services and
 * the channel managers. Readers that need several fields at once lock on the instance.
 */
public class ChannelConfig {
    public long uid;
    /**
     * The session id of the joined channel; the PK channel keeps its own sid in pkChannel.
     */
    public long sid;
    public long ownerUid;
    public String channelName;
    /** The channel joined for PK, or null. */
    public PkChannel pkChannel;

    public int channelProfile = AVEngineConstant.ChannelProfile.COMMUNICATION;
    /** 0: roles are kept in line with the mic seats; 1: everyone stays audience. */
    public int channelMode;
    public int clientRole = AVEngineConstant.ClientRole.ROLE_AUDIENCE;
    /** The role the channel was joined with. */
    public int joinRole = AVEngineConstant.ClientRole.ROLE_AUDIENCE;
    /** The local user's account, once registered or joined with one. */
    public UserInfo userInfo;

    /** Communication mode follows profile, scenario and role until the app sets a call mode. */
    public boolean autoCommunicationMode = true;
    /**
     * Whether the app has set a call mode, the event that ends autoCommunicationMode.
     */
    public boolean audioCallModeSet;

    public boolean localAudioMuted;
    public boolean localVideoMuted;
    public boolean audioMuted;
    public boolean videoMuted;
    public boolean recordEnabled = true;
    public boolean captureEnabled = true;
    public boolean videoEnabled = true;

    /**
     * Compares only clientRole, so it reflects the current role even when joinRole differs.
     */
    public boolean isBroadcaster() {
        return clientRole == AVEngineConstant.ClientRole.ROLE_BROADCAST;
    }

    public boolean isLiveBroadcasting() {
        return channelProfile == AVEngineConstant.ChannelProfile.LIVE_BROADCASTING;
    }

    /**
     * True for the default channelMode of 0.
     */
    public boolean isRoleSyncEnabled() {
        return channelMode == 0;
    }
}
