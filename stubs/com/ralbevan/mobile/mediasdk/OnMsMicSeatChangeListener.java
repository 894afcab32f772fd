package com.ralbevan.mobile.mediasdk;

/** Stand-in for the native engine's generated callback: mic seats and enable-mic results. */
public abstract class OnMsMicSeatChangeListener {
    public abstract void onMicSeatsUpdate(MsMicSeats micSeats);

    public abstract void onEnableMicRes(MsEnableMicRes res);
}
