/*
 * Lets the effect renderer ask whether an AR processor is active and tell it to free its GL
 * resources.
 */
package com.ralbevan.mobile.videosdk;

/** An AR effect processor plugged into the effect renderer. */
public interface ISenseARHandler {
    boolean isWorking();

    /** Frees its GL resources; called on the render thread. */
    void releaseRenderResource();
}
