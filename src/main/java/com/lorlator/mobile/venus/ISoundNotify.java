/*
 * Callbacks a sticker uses to drive one sound through its life, keyed by file path and sound id:
 * load, start, pause, resume, fade, stop and unload.
 */
package com.lorlator.mobile.venus;

/** Plays the sounds a sticker asks for (path, the sticker's sound id, and its play settings). */
public interface ISoundNotify {
    boolean onLoad(String path, int uid);

    void onStart(String path, int uid, int loop);

    void onStop(String path, int uid);

    void onPause(String path, int uid);

    void onResume(String path, int uid);

    void onUnLoad(String path, int uid);

    void onStartFading(String path, int uid, float initialFading, float deltaFading);
}
