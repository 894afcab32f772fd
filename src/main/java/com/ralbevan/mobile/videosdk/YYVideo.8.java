package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sdk.video.core.jni.JniProxyHolder;
import app.log.Logger;

public class YYVideo extends YYVideoInterface {
    public boolean mIsHost = false;
    boolean mFrontCamera = false;
    GLSurfaceView mShowView;
    public TextureViewRender mRender;
    private volatile boolean mIsVideoMuted;
    private int mSmoothStrength;
    private boolean mEnableDumpFpsForDebug;
    public long[] mBlendUids;
    //video start, video muted related field
    private AtomicBoolean mVideoStarted;
    private long mLastVideoStartTs;
    private RenderData glRenderData;
    public ReentrantLock imageDataLock;
    private volatile FrameInfo frameToBeProcessed;

    /**
     * Worker that takes the latest captured frame, optionally smooths it, then encodes frames
     * strictly in the order they were taken. Several instances may run, each with its own id
     * passed to the smoothing call.
     */
    public class BeautifyThread extends Thread {
        public int id = -1;
        public byte[] myData = null;
        public byte[] swapData = null;
        public long myTimestamp = 0;
        public boolean running = true;
        public int frameCounter = 0;
        public int currentSeq = 0;
        public boolean needMirrorImage = false;
        public boolean mirrorSwitched = false;
        public boolean needSmoothTouched = false;

        @Override
        public void run() {
            while (running) {
                beautifyInputLock.lock();
                int encWidth;
                int encHeight;
                int previewWidth;
                int previewHeight;
                try {
                    // Waits until a producer marks the shared frame as new. A frame that is not
                    // consumed before the next one arrives is overwritten, so frames can be
                    // dropped here but never handled twice.
                    while (!frameToBeProcessed.isNew) {
                        beautifyInput.await();
                    }
                    if (frameToBeProcessed.endSignal)
                        break;
                    // Swaps buffers instead of copying: this thread keeps the filled array and
                    // hands its previous array back to the shared frame for the producer to
                    // refill. After the first swap, frameToBeProcessed.data is null until the
                    // producer supplies a buffer.
                    swapData = myData;
                    myData = frameToBeProcessed.data;
                    frameToBeProcessed.data = swapData;
                    myTimestamp = frameToBeProcessed.timestampPass2Encoder;
                    frameCounter = frameToBeProcessed.frameCounter;
                    encWidth = frameToBeProcessed.width;
                    encHeight = frameToBeProcessed.height;
                    previewWidth = frameToBeProcessed.encWidthForShow;
                    previewHeight = frameToBeProcessed.encHeightForShow;
                    frameToBeProcessed.isNew = false;

                    // Tracks whether mirroring changed since this thread's previous frame, so the
                    // preview can react to the switch.
                    mirrorSwitched = needMirrorImage != frameToBeProcessed.needMirror;
                    needMirrorImage = frameToBeProcessed.needMirror;
                    needSmoothTouched = frameToBeProcessed.needSmoothTouched;
                    // Sequence numbers are taken under the input lock, so they follow the order
                    // frames were picked up, and the output loop below encodes them in that same
                    // order.
                    currentSeq = beautifyNextSeqProcess++;
                } catch (Exception e) {
                    //if the exception happen, ignore it
                    continue;
                } finally {
                    beautifyInputLock.unlock();
                }

                byte[] data = myData;
                if (needSmoothTouched) {
                    AutoToucherWrapper.bigo_touchimageWithStrength(data, encWidth, encHeight, id,
                            mSmoothStrength);
                }
                // Loops only to retry the same frame after an exception. A normal pass always
                // leaves through one of the breaks.
                while (true) {
                    beautifyOutputLock.lock();
                    boolean isExceptionHappen = false;
                    try {
                        // A lower sequence number means this frame's turn has already passed, so
                        // it is dropped without encoding.
                        if (currentSeq < beautifyNextSeqOutput) {
                            break;
                        }
                        // Blocks until every earlier sequence number has been output. A single
                        // signal() after each increment is enough only because the waiter it wakes
                        // is expected to be the one holding the next number.
                        while (currentSeq > beautifyNextSeqOutput) {
                            beautifyOutput.await();
                        }

                        // Records the start time once, on the first frame that arrives while video
                        // is not muted.
                        if (!mIsVideoMuted && !mVideoStarted.getAndSet(true)) {
                            mLastVideoStartTs = SystemClock.uptimeMillis();
                        }
                        // While muted, or while the new custom capture path is enabled, the frame
                        // is still passed to native code but the encoder is skipped.
                        boolean bSkipEncoder = mIsVideoMuted || isNewCustomCaptureEnable();
                        int encodeResult = JniProxyHolder.proxy.yyvideo_encode(data, encWidth, encHeight, myTimestamp,
                                mFrontCamera && !needMirrorImage, bSkipEncoder,
                                0,
                                Orientation.PORTRAIT.ordinal(),
                                JniProxyHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() :
                                        OrientationFlag.STREAM_ORIENTATION.ordinal(),
                                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, needMirrorImage, false);
                        // Only the host publishes mix and crop info and feeds the local preview.
                        if (mIsHost) {
                            YYVideo.this.setVideoMixInfo(encodeResult, 0, mBlendUids);
                            // Elements 0 to 6 of roiAndOrientationOutput are read here after the
                            // encode call fills them, so the array must hold at least 7 entries.
                            YYVideo.this.setCropInfoOrientation(roiAndOrientationOutput[0], roiAndOrientationOutput[1],
                                    roiAndOrientationOutput[2], roiAndOrientationOutput[3],
                                    roiAndOrientationOutput[4], roiAndOrientationOutput[5],
                                    (byte) roiAndOrientationOutput[6],
                                    (byte) (JniProxyHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() :
                                            OrientationFlag.STREAM_ORIENTATION.ordinal()),
                                    (byte) (JniProxyHolder.proxy.fixGameOrientation ? RenderMode.CENTER_CROP.ordinal() :
                                            RenderMode.NONE.ordinal()));
                            // NV21/I420-style 4:2:0 size. For example, 640x480 gives 640*480*3/2 =
                            // 460800 bytes.
                            int yuvSize = encWidth * encHeight * 3 / 2;
                            imageDataLock.lock();
                            try {
                                // The direct buffer is reallocated only when it is missing or too
                                // small, so a smaller frame reuses a larger buffer.
                                if (glRenderData == null || glRenderData.imageYuvData == null
                                        || glRenderData.imageYuvData.capacity() < yuvSize) {
                                    glRenderData = new RenderData();
                                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(yuvSize);
                                }
                                glRenderData.imageYuvData.position(0);
                                glRenderData.imageYuvData.put(data, 0, yuvSize);
                                glRenderData.preview = true;
                                glRenderData.rendered = false;
                                glRenderData.width = encWidth;
                                glRenderData.height = encHeight;
                                glRenderData.encWidthForShow = previewWidth;
                                glRenderData.encHeightForShow = previewHeight;
                                glRenderData.isBt709 = false;
                                glRenderData.isFullRange = true;
                                glRenderData.mNeedMirrored = needMirrorImage;
                                glRenderData.mMirrorSwitched = mirrorSwitched;
                            } finally {
                                imageDataLock.unlock();
                            }
                            if (mShowView != null) {
                                mShowView.requestRender();
                            }

                            TextureViewRender renderer = mRender;
                            if (renderer != null) {
                                renderer.requestRender();
                            }
                        }
                        // Advancing the output counter is what releases the thread holding the
                        // next sequence number. It is skipped on an exception, and the frame is
                        // retried instead.
                        beautifyNextSeqOutput++;
                        beautifyOutput.signal();
                    } catch (Exception e) {
                        Logger.info("YYVideo", "throws exception", e);
                        isExceptionHappen = true;
                    } finally {
                        if (mEnableDumpFpsForDebug) {
                            mEncodeFps.printFps();
                        }
                        beautifyOutputLock.unlock();
                    }
                    // on failure the same frame is retried
                    if (!isExceptionHappen) {
                        break;
                    }
                }
            }
            Logger.error("BEAUTIFY", "Thread " + id + " end");
        }
    }

    public final Lock beautifyInputLock;
    public final Lock beautifyOutputLock;
    public final Condition beautifyInput;
    public final Condition beautifyOutput;
    public volatile int beautifyNextSeqProcess;
    public volatile int beautifyNextSeqOutput;
    public int[] roiAndOrientationOutput;
    private FPSPrinter mEncodeFps;

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);

        private int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Maps the stored numeric value back to a constant. Any unknown value falls back to NONE.
         */
        public static RenderMode valueOf(int zValue) {
            switch (zValue) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }

    }

    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }
}
