/*
 * Composes several I420 frames, packed back to back in one atlas buffer, into a single planar YUV
 * image laid out as a 3x3 grid of equal cells. blend takes the largest even-rounded render
 * rectangle as the cell size and allocates an output three cells wide and three high. It can first
 * fill the output with a background converted from RGBA and scaled to fit. Each frame is then
 * copied into its cell at its left and top position, scaled, centre-cropped when aspect ratios
 * differ, and mirrored if its uid matches. When both output sides exceed 1024 the image is halved,
 * and the caller reads the result through getData, getWidth and getHeight after blend returns
 * true.
 */
package com.ralbevan.mobile.videosdk;

public class AtlasImageBlender {
    /**
     * The downscale at the end of blend runs only when both sides exceed these limits, not when
     * just one does.
     */
    private static final int MAX_OUTPUT_WIDTH = 1024;
    private static final int MAX_OUTPUT_HEIGHT = 1024;
    private static final int DEFAULT_GRID_NUM = 3;
    private static final byte DEFAULT_YPLANE_VALUE = 20;
    private static final byte DEFAULT_UVPLANE_VALUE = 120;

    /**
     * Format codes for blendSubImage: with YUV420P the U plane comes right after Y, and with YV12
     * the V plane comes first.
     */
    private static final int YV12 = 1;
    private static final int YUV420P = 2;

    private byte[] mImageData = null;
    private int mWidth;
    private int mHeight;
    private RenderData renderDataToShow;

    private YYVideo.BackgroundData mBackgroundData;

    public AtlasImageBlender(RenderData renderDataToShow, YYVideo.BackgroundData backgroundData) {
        this.renderDataToShow = renderDataToShow;
        mBackgroundData = backgroundData;
    }

    /**
     * Copies a subImageWidth x subImageHeight rectangle row by row between two planar 4:2:0
     * buffers, then copies the two chroma planes at half resolution. Offsets and sizes should be
     * even so that halving lands on whole chroma samples. A format code other than the two
     * constants leaves that side's chroma offsets at 0.
     */
    private void blendSubImage(byte[] dst, int dstXOffset, int dstYOffset, int dstWidth, int dstHeight, int dstFormat,
                              byte[] src, int srcXOffset, int srcYOffset, int srcWidth, int srcHeight, int srcFormat,
                              int subImageWidth, int subImageHeight)
    {
        //blend yplane
        int srcYOffsetInSrcBytes = srcYOffset * srcWidth;
        int yPlaneSrcOffset = srcYOffsetInSrcBytes + srcXOffset;
        int dstYOffsetInDstBytes = dstYOffset * dstWidth;
        int yPlaneDstOffset = dstYOffsetInDstBytes + dstXOffset;
        // Each row advances by the full plane width of its own buffer, so source and destination
        // may differ in width.
        for(int i = 0; i < subImageHeight; ++i) {
            System.arraycopy(src, yPlaneSrcOffset, dst, yPlaneDstOffset, subImageWidth);
            yPlaneSrcOffset += srcWidth;
            yPlaneDstOffset += dstWidth;
        }

        //blend uv plane
        int uvPlaneSrcOffset = 0;
        int uvPlaneDstOffset = 0;
        int vPlaneSrcOffset = 0;
        int vPlaneDstOffset = 0;
        if (srcFormat == YUV420P) {
            // Example: srcWidth 640, srcHeight 480, srcXOffset 32 and srcYOffset 16 give a Y start
            // of 16*640+32 = 10272 and a U start of 307200 + 10240/4 + 16 = 309776, which is
            // chroma row 8 at 320 bytes per row plus chroma column 16.
            uvPlaneSrcOffset = srcWidth * srcHeight + (srcYOffsetInSrcBytes / 4) + srcXOffset / 2;
            vPlaneSrcOffset = srcWidth * srcHeight * 5 / 4 + (srcYOffsetInSrcBytes / 4) + srcXOffset / 2;
        } else if (srcFormat == YV12) {
            vPlaneSrcOffset = srcWidth * srcHeight + (srcYOffsetInSrcBytes / 4) + srcXOffset / 2;
            uvPlaneSrcOffset = srcWidth * srcHeight * 5 / 4 + (srcYOffsetInSrcBytes / 4) + srcXOffset / 2;
        }

        if (dstFormat == YUV420P) {
            uvPlaneDstOffset = dstWidth * dstHeight + (dstYOffsetInDstBytes / 4) + dstXOffset / 2;
            vPlaneDstOffset = dstWidth * dstHeight * 5 / 4 + (dstYOffsetInDstBytes / 4) + dstXOffset / 2;
        } else if (dstFormat == YV12) {
            vPlaneDstOffset = dstWidth * dstHeight + (dstYOffsetInDstBytes / 4) + dstXOffset / 2;
            uvPlaneDstOffset = dstWidth * dstHeight * 5 / 4 + (dstYOffsetInDstBytes / 4) + dstXOffset / 2;
        }

        // Chroma has half as many rows, each half as wide, so both the copy length and the strides
        // are halved.
        for (int i = 0; i < subImageHeight / 2; ++i) {
            System.arraycopy(src, uvPlaneSrcOffset, dst, uvPlaneDstOffset, subImageWidth / 2);
            System.arraycopy(src, vPlaneSrcOffset, dst, vPlaneDstOffset, subImageWidth / 2);
            uvPlaneSrcOffset += (srcWidth / 2);
            vPlaneSrcOffset += (srcWidth / 2);
            uvPlaneDstOffset += (dstWidth / 2);
            vPlaneDstOffset += (dstWidth / 2);
        }
    }

    public byte[] getData() {
        return mImageData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns false, leaving earlier output untouched, when there is no render data, no atlas
     * buffer or no frames; each successful call allocates new output arrays.
     */
    public boolean blend() {
        //nothing to blend
        if (renderDataToShow == null || renderDataToShow.imageAtlasData == null || renderDataToShow.mRenderFrameNum <= 0) {
            return false;
        }

        //calculate the ouput dimension and input frame scale dimension
        int scaledBlendWidth = 0;
        int scaledBlendHeight = 0;
        int minTop = Integer.MAX_VALUE;

        for (int i = 0; i < renderDataToShow.mRenderFrameNum; ++i) {
            // Rounding down to even (321 becomes 320) keeps chroma rows and columns whole.
            int imageWidth = (renderDataToShow.mRenderRightArray[i] - renderDataToShow.mRenderLeftArray[i]) / 2 * 2;
            int imageHeight = (renderDataToShow.mRenderBottomArray[i] - renderDataToShow.mRenderTopArray[i]) / 2 * 2;

            scaledBlendWidth = (imageWidth > scaledBlendWidth) ? imageWidth : scaledBlendWidth;
            scaledBlendHeight = (imageHeight > scaledBlendHeight) ? imageHeight : scaledBlendHeight;

            // The smallest top is subtracted later so that the highest frame lands at output row
            // 0.
            minTop = (minTop > renderDataToShow.mRenderTopArray[i]) ? renderDataToShow.mRenderTopArray[i] : minTop;
        }

        //calculate the output frame dimension
        mWidth = scaledBlendWidth * DEFAULT_GRID_NUM;
        mHeight = scaledBlendHeight * DEFAULT_GRID_NUM;
        // I420 needs width*height bytes for Y plus a quarter of that for each chroma plane, hence
        // 3/2.
        mImageData = new byte[(mWidth * mHeight * 3 / 2)];

        //Initialize the output frame
        if (mBackgroundData != null && mBackgroundData.rgbaBuf != null) {
            byte[] i420Buffer = new byte[(mBackgroundData.width * mBackgroundData.height * 3 / 2)];
            VideoTransform.convertRGBAto420p(i420Buffer, mBackgroundData.rgbaBuf, mBackgroundData.width, mBackgroundData.height, true, 709);
            byte[] resizedBuffer = i420Buffer;

            if (mBackgroundData.width != mWidth || mBackgroundData.height != mHeight) {
                resizedBuffer = new byte[(mWidth * mHeight * 3 / 2)];
                VideoTransform.scaleYuv420p(resizedBuffer, mWidth, mHeight, i420Buffer, mBackgroundData.width, mBackgroundData.height);
            }
            // Copies the whole prepared background over the entire output in one call.
            blendSubImage(mImageData, 0, 0, mWidth, mHeight, YUV420P, resizedBuffer, 0, 0, mWidth, mHeight, YUV420P, mWidth, mHeight);
        }

        // Frames sit back to back in the atlas, each width*height*3/2 bytes long; get fills the
        // whole array and throws BufferUnderflowException if fewer bytes remain.
        int bufferOffset = 0;
        //blend input frames to output frame
        for (int i = 0; i < renderDataToShow.mRenderFrameNum; ++i) {
            int width = renderDataToShow.mRenderWidthArray[i];
            int height = renderDataToShow.mRenderHeightArray[i];
            int bufferSize = (width * height * 3 / 2);
            byte[] buffer = new byte[bufferSize];
            renderDataToShow.imageAtlasData.position(bufferOffset);
            renderDataToShow.imageAtlasData.get(buffer);
            bufferOffset += bufferSize;

            byte[] resizedBuffer = buffer;

            // Cross-multiplying compares aspect ratios without floats: 640x360 against a 320x180
            // cell gives 115200 on both sides, so only a plain resize is needed.
            if (width * scaledBlendHeight == height * scaledBlendWidth) {            //exactly scale
                //scale the buffer to the output dimension
                if (width != scaledBlendWidth || height != scaledBlendHeight) {        //resize it
                    resizedBuffer = new byte[scaledBlendWidth * scaledBlendHeight * 3 / 2];

                    VideoTransform.scaleYuv420p(resizedBuffer, scaledBlendWidth, scaledBlendHeight, buffer, width, height);
                }

                // Mirroring runs on the already resized buffer, so its dimensions are the cell
                // size.
                if (renderDataToShow.mUidToMirror == renderDataToShow.mBlendUids[i]) {
                    VideoTransform.convertMirroredImageYv12(resizedBuffer, scaledBlendWidth, scaledBlendHeight);
                }

                blendSubImage(mImageData, renderDataToShow.mRenderLeftArray[i] - 0, renderDataToShow.mRenderTopArray[i] - minTop, mWidth, mHeight, YUV420P,
                        resizedBuffer, 0, 0, scaledBlendWidth, scaledBlendHeight, YUV420P, scaledBlendWidth, scaledBlendHeight);
            } else {     //Keep the scale ratio

                float widthScale = (float) (scaledBlendWidth) / (float) width;
                float heightScale = (float) (scaledBlendHeight) / (float) height;

                //scale the buffer to scaledBlendWidth dimension
                int newWidth;
                int newHeight;
                int startX;
                int startY;

                // The larger scale is chosen so that the scaled frame covers the whole cell.
                // Example: a 480x360 frame and a 320x200 cell give widthScale 0.667 and
                // heightScale 0.556, so newWidth is 320 and newHeight is (int)(240.5) rounded to
                // even, 240.
                if (widthScale > heightScale) {
                    newWidth = scaledBlendWidth;
                    newHeight = (int) ((float)height * widthScale + 0.5) / 2 * 2;
                }
                else {
                    newHeight = scaledBlendHeight;
                    newWidth = (int)((float)width * heightScale + 0.5) / 2 * 2;
                }

                resizedBuffer = new byte[newWidth * newHeight * 3 / 2];
                VideoTransform.scaleYuv420p(resizedBuffer, newWidth, newHeight, buffer, width, height);

                //Calculate the crop offsets
                startX = (newWidth - scaledBlendWidth) / 2;
                startY = (newHeight - scaledBlendHeight) / 2;

                //mirror the image
                if (renderDataToShow.mUidToMirror == renderDataToShow.mBlendUids[i]) {
                    VideoTransform.convertMirroredImageYv12(resizedBuffer, newWidth, newHeight);
                }

                // The source rectangle starts at the crop offset inside the scaled frame, and only
                // a cell-sized area is copied.
                blendSubImage(mImageData, renderDataToShow.mRenderLeftArray[i] - 0, renderDataToShow.mRenderTopArray[i] - minTop, mWidth, mHeight, YUV420P,
                        resizedBuffer, startX, startY, newWidth, newHeight, YUV420P, scaledBlendWidth, scaledBlendHeight);
            }
        }

        //Enforce the output dimension into MAX_OUTPUT_WIDTH * MAX_OUTPUT_HEIGHT
        if (mWidth > MAX_OUTPUT_WIDTH && mHeight > MAX_OUTPUT_HEIGHT) {
            int outputWidth = mWidth;
            int outputHeight = mHeight;
            do {
                outputWidth = outputWidth / 2 / 2 * 2;
                outputHeight = outputHeight / 2 / 2 * 2;
            } while (outputWidth > MAX_OUTPUT_WIDTH && outputHeight > MAX_OUTPUT_HEIGHT);

            // The old image is kept as the scaling source because mImageData is replaced before
            // the scale call.
            byte[] tmpImage = mImageData;
            mImageData = new byte[outputWidth * outputHeight * 3 / 2];
            VideoTransform.scaleYuv420p(mImageData, outputWidth, outputHeight, tmpImage, mWidth, mHeight);
            mWidth = outputWidth;
            mHeight = outputHeight;
        }
        return true;
    }
}
