package com.ralbevan.mobile.videosdk;

import java.util.ArrayList;

/** Stand-in for the native video engine's generated record: the seat list of a channel. */
public final class VsMicSeats {
    final long sid;
    final long version;
    final ArrayList<VsMicSeat> micSeats;

    public VsMicSeats(long sid, long version, ArrayList<VsMicSeat> micSeats) {
        this.sid = sid;
        this.version = version;
        this.micSeats = micSeats;
    }

    public long getSid() {
        return sid;
    }

    public long getVersion() {
        return version;
    }

    public ArrayList<VsMicSeat> getMicSeats() {
        return micSeats;
    }

    @Override
    public String toString() {
        return "VsMicSeats{" + "sid=" + sid + "," + "version=" + version + "," + "micSeats=" + micSeats + "}";
    }
}
