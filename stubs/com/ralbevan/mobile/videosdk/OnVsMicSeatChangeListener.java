package com.ralbevan.mobile.videosdk;

/** Stand-in for the native video engine's generated callback: mic seats and enable-mic results. */
public interface OnVsMicSeatChangeListener {
    void onMicSeatsUpdate(VsMicSeats micSeats);

    void onEnableMicRes(VsEnableMicRes res);
}
