/*
 * Reports whether unloading the current material succeeded.
 */
package com.ralbevan.mobile.videosdk.effect.effectexport;

/** Told when the loaded material has been unloaded. */
public interface IVenusUnloadCallback {
    void onUnloadDone(boolean result);
}
