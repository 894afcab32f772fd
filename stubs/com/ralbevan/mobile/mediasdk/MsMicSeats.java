/*
 * Holds a channel's version and seat list, as constructed.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.ArrayList;

/** Stand-in for the native engine's generated record: the seat list of a channel. */
public final class MsMicSeats {
    final long sid;
    final long version;
    final ArrayList<MsMicSeat> micSeats;

    public MsMicSeats(long sid, long version, ArrayList<MsMicSeat> micSeats) {
        this.sid = sid;
        this.version = version;
        this.micSeats = micSeats;
    }

    public long getSid() { return sid; }
    public long getVersion() { return version; }
    public ArrayList<MsMicSeat> getMicSeats() { return micSeats; }

    @Override
    public String toString() {
        return "MsMicSeats{sid=" + sid + ",version=" + version + ",micSeats=" + micSeats + "}";
    }
}
