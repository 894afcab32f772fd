/*
 * A plain holder of the channel name, sid and uid of a joined channel, with a toString that prints
 * all three for logs.
 */
package sg.bigo.opensdk.api.impl;

/**
 * The channel a join succeeded for, as handed to JoinChannelCallback.onSuccess.
 */
public class ChannelInfo {
    public String channelName;
    public long sid;
    public long uid;

    public ChannelInfo(String channelName, long sid, long uid) {
        this.channelName = channelName;
        this.sid = sid;
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ChannelInfo{channelName=" + channelName + ", sid=" + sid + ", uid=" + uid + '}';
    }
}
