/*
 * Reports whether a material loaded, and the trigger flags it responds to.
 */
package com.ralbevan.mobile.videosdk.effect.effectexport;

/** Told when a sticker material has been loaded, with the triggers it reacts to. */
public interface IVenusLoadCallback {
    void onLoadDone(boolean loadResult, int triggerFlags);
}
