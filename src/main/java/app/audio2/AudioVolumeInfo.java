/*
 * Immutable record of one user's volume and voice-activity state on a channel, with a readable
 * toString for logging.
 */
package app.audio2;

/**
 * 音量信息
 */
public class AudioVolumeInfo {

    /**
     * user id
     */
    public final long uid;

    /**
     * 音量信息
     */
    public final int volume;

    /**
     * 人声检测状态
     */
    public final int vad;

    /**
     * channel id
     */
    public final String channelId;


    public AudioVolumeInfo(long uid, int volume, int vad, String channelId) {
        this.uid = uid;
        this.volume = volume;
        this.vad = vad;
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        // A null channelId prints as 'null' inside the quotes, because string concatenation turns
        // null into that text.
        return "AudioVolumeInfo{" +
                "uid=" + uid +
                ", volume=" + volume +
                ", vad=" + vad +
                ", channelId='" + channelId + '\'' +
                '}';
    }
}
