/*
 * Holds one seat as given to the constructor; toString leaves out timestamp and extraInfo.
 */
package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated record: one taken mic seat. */
public final class MsMicSeat {
    final long uid;
    final int micNum;
    final boolean videoMuted;
    final boolean audioMuted;
    final int timestamp;
    final String extraInfo;

    public MsMicSeat(long uid, int micNum, boolean videoMuted, boolean audioMuted, int timestamp, String extraInfo) {
        this.uid = uid;
        this.micNum = micNum;
        this.videoMuted = videoMuted;
        this.audioMuted = audioMuted;
        this.timestamp = timestamp;
        this.extraInfo = extraInfo;
    }

    public long getUid() { return uid; }
    public int getMicNum() { return micNum; }
    public boolean getVideoMuted() { return videoMuted; }
    public boolean getAudioMuted() { return audioMuted; }
    public int getTimestamp() { return timestamp; }
    public String getExtraInfo() { return extraInfo; }

    @Override
    public String toString() {
        return "MsMicSeat{uid=" + uid + ",micNum=" + micNum + ",audioMuted=" + audioMuted + ",videoMuted=" + videoMuted + "}";
    }
}
