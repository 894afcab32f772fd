package com.ralbevan.mobile.videosdk;

import java.util.ArrayList;

/** Stand-in for the native video engine's generated record: the answer to an enable-mic request. */
public final class VsEnableMicRes {
    final long sid;
    final int seqId;
    final int resCode;
    final long orderVersion;
    final ArrayList<VsMicSeat> micSeats;

    public VsEnableMicRes(long sid, int seqId, int resCode, long orderVersion, ArrayList<VsMicSeat> micSeats) {
        this.sid = sid;
        this.seqId = seqId;
        this.resCode = resCode;
        this.orderVersion = orderVersion;
        this.micSeats = micSeats;
    }

    public long getSid() {
        return sid;
    }

    public int getSeqId() {
        return seqId;
    }

    public int getResCode() {
        return resCode;
    }

    public long getOrderVersion() {
        return orderVersion;
    }

    public ArrayList<VsMicSeat> getMicSeats() {
        return micSeats;
    }

    @Override
    public String toString() {
        return "VsEnableMicRes{" + "sid=" + sid + "," + "seqId=" + seqId + "," + "resCode=" + resCode + "," + "orderVersion=" + orderVersion + "," + "micSeats=" + micSeats + "}";
    }
}
