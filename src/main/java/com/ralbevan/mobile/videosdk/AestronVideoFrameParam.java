/*
 * A plain holder whose public fields are null or 0 until set.
 */
package com.ralbevan.mobile.videosdk;

/** Format and size of a frame handed in by custom capture. */
public class AestronVideoFrameParam {
    public AestronVideoFrameFormat mFormat;
    public int mWidth;
    public int mHeight;
}
