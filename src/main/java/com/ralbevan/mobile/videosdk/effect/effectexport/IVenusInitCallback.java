/*
 * Reports the end of effect-engine startup, with one flag for each of the two features.
 */
package com.ralbevan.mobile.videosdk.effect.effectexport;

/** Told when the effect engine has finished starting, with the features it could enable. */
public interface IVenusInitCallback {
    void onInitDone(boolean enableVenus, boolean enableBvt);
}
