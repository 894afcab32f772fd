/*
 * Holds a frame's pixel buffers together with the colour flags and mirroring flags and the
 * per-sub-frame layout a renderer needs. Each per-frame array has MAX_FRAMES slots, and only the
 * first mRenderFrameNum of them are meaningful.
 */
package com.ralbevan.mobile.videosdk;

import java.nio.ByteBuffer;

/**
 * One picture waiting to be drawn: a single I420 frame ({@link #imageYuvData}) or an atlas of up
 * to {@link #MAX_FRAMES} sub frames ({@link #imageAtlasData}) with each one's place in the layout.
 */
public class RenderData {
    /**
     * Sizes every per-sub-frame array; yuvBufferSize never reads past it, even when
     * mRenderFrameNum is larger.
     */
    public static final int MAX_FRAMES = 9;

    public ByteBuffer imageYuvData;
    public ByteBuffer imageAtlasData;
    public int width;
    public int height;
    public boolean rendered;
    public boolean preview;
    public int encWidthForShow;
    public int encHeightForShow;
    public boolean isBt709;
    public boolean isFullRange;
    public boolean isFrontCamera;
    public boolean mNeedMirrored;
    public boolean mMirrorSwitched;

    /**
     * The number of atlas sub frames in use; 0 makes yuvBufferSize return 0.
     */
    public int mRenderFrameNum;
    public long mUidToMirror;
    public int mRenderWidthBase;
    public int mRenderHeightBase;
    public int[] mRenderWidthArray = new int[MAX_FRAMES];
    public int[] mRenderHeightArray = new int[MAX_FRAMES];
    public int[] mRenderLeftArray = new int[MAX_FRAMES];
    public int[] mRenderRightArray = new int[MAX_FRAMES];
    public int[] mRenderTopArray = new int[MAX_FRAMES];
    public int[] mRenderBottomArray = new int[MAX_FRAMES];
    public int[] mColorMatrixArray = new int[MAX_FRAMES];
    public int[] mIsFullRangeArray = new int[MAX_FRAMES];
    public int[] mRenderModeArrayAtlas = new int[MAX_FRAMES];
    public long[] mBlendUids = new long[MAX_FRAMES];

    /** Bytes of the I420 sub frames of the atlas (width * height * 3 / 2 each). */
    public int yuvBufferSize() {
        int size = 0;
        for (int i = 0; i < mRenderFrameNum && i < MAX_FRAMES; i++) {
            // Example: two 640x360 sub frames give 345600 bytes each, 691200 in all; the * 3 / 2
            // is the full Y plane plus two quarter-size chroma planes, and integer division rounds
            // it down.
            size += mRenderWidthArray[i] * mRenderHeightArray[i] * 3 / 2;
        }
        return size;
    }
}
