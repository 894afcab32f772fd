/*
 * Holds one enable-mic answer as given to the constructor; toString leaves out orderVersion.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.ArrayList;

/** Stand-in for the native engine's generated record: the answer to an enable-mic request. */
public final class MsEnableMicRes {
    final long sid;
    final int seqId;
    final int resCode;
    final long orderVersion;
    final ArrayList<MsMicSeat> micSeats;

    public MsEnableMicRes(long sid, int seqId, int resCode, long orderVersion, ArrayList<MsMicSeat> micSeats) {
        this.sid = sid;
        this.seqId = seqId;
        this.resCode = resCode;
        this.orderVersion = orderVersion;
        this.micSeats = micSeats;
    }

    public long getSid() { return sid; }
    public int getSeqId() { return seqId; }
    public int getResCode() { return resCode; }
    public long getOrderVersion() { return orderVersion; }
    public ArrayList<MsMicSeat> getMicSeats() { return micSeats; }

    @Override
    public String toString() {
        return "MsEnableMicRes{sid=" + sid + ",seqId=" + seqId + ",resCode=" + resCode + ",micSeats=" + micSeats + "}";
    }
}
