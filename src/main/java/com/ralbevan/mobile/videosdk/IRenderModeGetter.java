/*
 * Lets a caller choose, by uid, which YYVideo.RenderMode each user's video is drawn with.
 */
package com.ralbevan.mobile.videosdk;

/** Gives the render mode a user's video is drawn with. */
public interface IRenderModeGetter {
    YYVideo.RenderMode get(long uid);
}
