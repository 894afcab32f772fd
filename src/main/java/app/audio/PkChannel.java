/*
 * Holds a PK's second channel, its session id and its name.
 */
package app.audio;

/** The second channel a user joins for a PK. */
public class PkChannel {
    public long sid;
    public String channelName;

    public PkChannel(long sid, String channelName) {
        this.sid = sid;
        this.channelName = channelName;
    }
}
