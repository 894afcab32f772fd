/*
 * Measures how often printFps is called and logs the rate under its tag.
 */
package com.ralbevan.mobile.videosdk.utils;

import app.log.Logger;

/** Counts calls and logs the rate once a second under its tag. */
public class FPSPrinter {
    private final String mTag;
    private long mStart;
    private int mFrames;

    public FPSPrinter(String tag) {
        mTag = tag;
    }

    /**
     * The first call sets the window start and counts as a frame. The rate is whole calls per
     * second: 45 calls over 1500 ms logs 30.
     */
    public void printFps() {
        long now = System.currentTimeMillis();
        if (mStart == 0) {
            mStart = now;
        }
        mFrames++;
        if (now - mStart >= 1000) {
            Logger.d(mTag, "fps " + (mFrames * 1000 / (now - mStart)));
            mStart = now;
            mFrames = 0;
        }
    }
}
