/*
 * Value holder whose equals covers every field. Strings are compared with TextUtils.equals, so two
 * nulls match. The fields are public and mutable, so an instance changed after it was put in a
 * hash set or used as a map key may no longer be found.
 */
package sg.bigo.opensdk.api.struct;

import android.text.TextUtils;

/**
 * A user on a mic seat of a channel, as the servers report the seats.
 */
public class ChannelMicUser {
    public String channelName;
    public long sid;
    public long uid;
    public int micNum;
    public boolean videoMuted;
    public boolean audioMuted;
    public int timestamp;
    public String extraInfo;

    public ChannelMicUser(String channelName, long sid, long uid, int micNum, boolean videoMuted,
                          boolean audioMuted, int timestamp, String extraInfo) {
        this.channelName = channelName;
        this.sid = sid;
        this.uid = uid;
        this.micNum = micNum;
        this.videoMuted = videoMuted;
        this.audioMuted = audioMuted;
        this.timestamp = timestamp;
        this.extraInfo = extraInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChannelMicUser)) {
            return false;
        }
        ChannelMicUser other = (ChannelMicUser) o;
        // Every field takes part, so two reports of the same seat that differ only in timestamp or
        // a mute flag are not equal.
        return sid == other.sid && uid == other.uid && micNum == other.micNum
                && videoMuted == other.videoMuted && audioMuted == other.audioMuted
                && timestamp == other.timestamp
                && TextUtils.equals(channelName, other.channelName)
                && TextUtils.equals(extraInfo, other.extraInfo);
    }

    @Override
    public int hashCode() {
        // Only sid, uid, micNum and channelName go into the hash, a subset of what equals
        // compares, so equal users always hash alike. Users who differ only in mute flags,
        // timestamp or extraInfo share a hash bucket.
        int h = Long.hashCode(sid);
        h = 31 * h + Long.hashCode(uid);
        h = 31 * h + micNum;
        return 31 * h + (channelName == null ? 0 : channelName.hashCode());
    }

    @Override
    public String toString() {
        return "ChannelMicUser{channelName=" + channelName + ", sid=" + sid + ", uid=" + uid
                + ", micNum=" + micNum + ", videoMuted=" + videoMuted + ", audioMuted=" + audioMuted
                + ", timestamp=" + timestamp + ", extraInfo=" + extraInfo + '}';
    }
}
