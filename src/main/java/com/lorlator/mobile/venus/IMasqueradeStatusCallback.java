/*
 * Lets a masquerade sticker report when face tracking starts or stops.
 */
package com.lorlator.mobile.venus;

/** Told whether a masquerade sticker is tracking a face. */
public interface IMasqueradeStatusCallback {
    void onTrack(boolean tracking);
}
