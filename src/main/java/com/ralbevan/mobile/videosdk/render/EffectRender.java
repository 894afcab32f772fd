/*
 * Runs a per-frame video effect pipeline on an off-screen GL thread and returns the processed
 * frame to its supplier. Each frame is pulled from an IFrameInfoTransfer as a planar YUV buffer,
 * uploaded as three plane textures and converted to RGB in mPreFramebuffer. That texture then
 * passes through an optional beauty LUT, a filter LUT and the EffectHelloSpi engine, and is drawn
 * into mOutFramebuffer. The result is read back as RGBA, either directly or through a double pixel
 * buffer that delays output by one frame, and converted in place into the frame's own YUV bytes
 * before being pushed back. Callers on other threads only store parameters or queue work onto the
 * render thread; init must come before requestRender, and release stops and joins that thread.
 */
package com.ralbevan.mobile.videosdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.ralbevan.mobile.videosdk.AutoToucherWrapper;
import com.ralbevan.mobile.videosdk.ISenseARHandler;
import com.ralbevan.mobile.videosdk.RenderStatusCallback;
import com.ralbevan.mobile.videosdk.effect.EffectHelloSpi;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusInitCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusLoadCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusUnloadCallback;
import com.ralbevan.mobile.videosdk.filter.FilterBase;
import com.ralbevan.mobile.videosdk.filter.LutEffect;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.filter.YuvRenderFilter;
import com.ralbevan.mobile.videosdk.utils.CipherUtil;
import com.ralbevan.mobile.videosdk.utils.OpenGLUtils;
import com.ralbevan.mobile.videosdk.utils.VideoCipherProvider;

import java.nio.ByteBuffer;
import java.util.Locale;

import app.log.Logger;
import videosdk.core.internal.report.BeautifyReportInfo;
import app.audio2.AudioCommandDispatcher;

/**
 * The public setters run on the caller's thread, while onInit, onRenderFrame and onRelease are
 * callbacks from the thread held in mOffScreenRenderThread, so all GL work stays on that thread.
 */
public class EffectRender implements OffScreenRenderThread.onFrameRenderInterface {

    private static final String TAG = "EffectRender";
    private static final boolean DEFAULT_ENABLE_GLES30 = true;
    private static final boolean DEFAULT_READ_BY_PBO = true;

    /**
     * Both the source and the sink of frames; release sets it to null, after which onRenderFrame
     * returns without work.
     */
    private IFrameInfoTransfer mFrameInfoTransfer = null;
    private OffScreenRenderThread mOffScreenRenderThread;
    /**
     * Makes init idempotent and makes requestRender refuse to run before init.
     */
    private boolean mIsInited;
    /**
     * Size of the current size-dependent GL resources; -1 forces onRenderFrame to rebuild them on
     * the next frame.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * In PBO mode, holds the frame whose pixels are still in the pixel buffer, so each output is
     * paired with the frame it was rendered from.
     */
    private FrameInfo mCachedFrameInfo = null;
    /**
     * True only when GLES 3.0 was enabled and the double pixel buffer was created for the current
     * size.
     */
    private boolean mUsedPBO;

    // Yuv texture
    private YuvRenderFilter mYuvRender = null;
    /**
     * One texture per Y, U and V plane; -1 marks a plane with no texture yet, and onRelease tests
     * index 0 before deleting all three.
     */
    private int[] mYuvTextureIds;
    /**
     * The Y plane holds width*height bytes and U and V a quarter of that each, matching the layout
     * split in renderYuvFrame.
     */
    private byte[] mYData;
    private byte[] mUData;
    private byte[] mVData;
    /**
     * Index 0 equal to 1 selects the BT.709 matrix and any other value BT.601; a nonzero index 1
     * selects full range, zero video range.
     */
    private int[] mColorSpec;
    /**
     * Receives the RGB image converted from the input YUV; its texture is the input of
     * doEffectRender.
     */
    private FrameBuffer mPreFramebuffer;

    // RGBA
    private RgbaRenderFilter mRgbaRenderFilter = null;
    /**
     * Holds the final image that is read back into mRgbaData.
     */
    private FrameBuffer mOutFramebuffer;
    /**
     * RGBA read-back buffer of width*height*4 bytes, reused every frame.
     */
    private byte[] mRgbaData;

    /**
     * Two pixel buffers swapped every frame, so the read of one frame's pixels happens one frame
     * after that frame was rendered.
     */
    private DoublePixelBuffer mDoublePixelBuffer;

    // beautify proc params
    private boolean mEnableBeautify = false;

    /**
     * Target of the beauty LUT pass; created lazily at frame size and released on every resize.
     */
    private FrameBuffer mBeautyFramebuffer;//美颜
    private LutEffect mBeautyLutEffect;//美颜
    /**
     * -1 means no beauty LUT texture has been loaded.
     */
    private int mBeautyLutTextureId = -1;//美颜
    /**
     * Caches that the beauty effect, texture and framebuffer all exist, so doEffectRender skips
     * creation on later frames; a resize resets it.
     */
    private boolean mBeautyResCreated = false;//美颜
    private FrameBuffer mFilterFramebuffer;//滤镜
    private LutEffect mFilterLutEffect;//滤镜
    private int mFilterLutTextureId = -1;//滤镜
    private boolean mFilterResCreated = false;//滤镜

    /**
     * Requested beauty parameters, written directly by callers; mCurrentBeautyStyle holds what the
     * render thread has actually applied.
     */
    public ToBFilterData mBeautyStyle = new ToBFilterData();//美颜
    public ToBFilterData mFilterStyle = new ToBFilterData();//滤镜
    /**
     * Applied parameters, changed only inside tasks queued on the render thread; their progress
     * sets the per-frame LUT intensity.
     */
    private ToBFilterData mCurrentBeautyStyle = new ToBFilterData();
    private ToBFilterData mCurrentFilterStyle = new ToBFilterData();
    private final BeautifyReportInfo mBeautifyReportInfo = BeautifyReportInfo.getInstance();

    // SenseAR
    private Object mSenseARLock = new Object();
    /**
     * Read and replaced only while holding mSenseARLock.
     */
    private ISenseARHandler mSenseARHandler = null;

    // venus
    private Object mVenusLock = new Object();
    /**
     * Created lazily by enableVenusEngine; doEffectRender and onRelease use it while holding
     * mVenusLock.
     */
    private EffectHelloSpi mEffectHelloSpi = null;
    // venus callback
    private final EffectVenusInitCallback mVenusInitCallback = new EffectVenusInitCallback();
    /**
     * Records the outcome of the last loadMaterial call.
     */
    private final EffectVenusLoadCallback mVenusLoadCallback = new EffectVenusLoadCallback();
    private final EffectVenusUnloadCallback mVenusUnLoadCallback = new EffectVenusUnloadCallback();
    // whether need to mirror image, front camera has to mirror
    private boolean mNeedMirrored = false;

    // black/white frame
    private boolean mNeedTestBlackFrame = true;
    /**
     * In PBO mode, false means the next frame only primes the pixel buffer and produces no output.
     */
    private boolean mFirstFrameRendered = false;
    // add for PBO
    private boolean mGLES30Enabled = false;

    /**
     * Stores the two engine flags reported by the engine; enableVenusEngine keeps re-initialising
     * until both are true.
     */
    public static class EffectVenusInitCallback implements IVenusInitCallback {
        private boolean ismEnableVenus = false;
        private boolean ismEnableBvt = false;

        private EffectVenusInitCallback() {
        }

        @Override
        public void onInitDone(boolean enableVenus, boolean enableBvt) {
            ismEnableVenus = enableVenus;
            ismEnableBvt = enableBvt;
        }
    }

    public static class EffectVenusLoadCallback implements IVenusLoadCallback {
        private boolean mLoadResult = false;
        private int mTriggerFlags = -1;

        private EffectVenusLoadCallback() {
        }

        @Override
        public void onLoadDone(boolean loadResult, int triggerFlags) {
            mLoadResult = loadResult;
            mTriggerFlags = triggerFlags;
        }
    }

    public static class EffectVenusUnloadCallback implements IVenusUnloadCallback {
        private boolean mResult = false;

        private EffectVenusUnloadCallback() {
        }

        @Override
        public void onUnloadDone(boolean result) {
            mResult = result;
        }
    }

    /**
     * pullFrame supplies the input of each render, and pushFrame receives the same kind of object
     * with its data overwritten by the processed image.
     */
    public interface IFrameInfoTransfer {
        FrameInfo pullFrame();
        void pushFrame(FrameInfo frameInfo);
        void onSkiped();
    }

    /**
     * Installs the cipher provider used by CipherUtil.getDecodeBitmap when LUT images are decoded,
     * then starts the render thread, which later reports gles30Enable back through onInit.
     */
    public boolean init(IFrameInfoTransfer frameTransfer, RenderStatusCallback renderStatusCallback, boolean gles30Enable) {
        if (mIsInited) {
            return true;
        }

        // init cipher provider
        VideoCipherProvider cipherProvider = new VideoCipherProvider();
        CipherUtil.init(cipherProvider);

        mFrameInfoTransfer = frameTransfer;
        mOffScreenRenderThread = new OffScreenRenderThread(this, true, gles30Enable);
        mOffScreenRenderThread.setRenderStatusCallback(renderStatusCallback);
        mOffScreenRenderThread.launch();
        mIsInited = true;

        return true;
    }

    /**
     * stopRunning followed by join means no frame callback runs once this returns; an interrupted
     * join is only printed and release continues.
     */
    public void release(boolean releaseParams) {
        Logger.d(TAG, "release");

        if (!mIsInited) {
            return;
        }

        if (mOffScreenRenderThread != null) {
            mOffScreenRenderThread.stopRunning();
            try {
                mOffScreenRenderThread.join();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            mOffScreenRenderThread = null;
        }

        mIsInited = false;

        mNeedMirrored = false;
        mFrameInfoTransfer = null;

        // With releaseParams, the LUT settings, loaded material and facelift level are reset so
        // the next session starts with no effects.
        if(releaseParams) {
            clearLutBeautifyParams();
        }
    }

    /**
     * Gates only the beauty pass; the filter pass does not depend on this flag.
     */
    public void enableLutBeautify(boolean enableBeautify) {
        Logger.d(TAG, "enableLutBeautify " + enableBeautify);
        mEnableBeautify = enableBeautify;
    }

    // 美颜滤镜参数更新
    public void updateLutParam(final lutProcessType lutProcessType, final String updateLutImgPath, final int updateProgress) {//美颜滤镜的配置
        // Selects the requested and applied styles for the type and captures the texture id as it
        // is now; the queued task uses that captured id to choose between creating and
        // re-uploading, and NONE_TYPE changes nothing.
        final ToBFilterData fTmpFilterStyle;
        final ToBFilterData fTmpCurrentFilterStyle;
        final int finalTmpLutTextureId;
        switch (lutProcessType) {
            case FACE_BEAUTIFY:
                fTmpFilterStyle = mBeautyStyle;
                fTmpCurrentFilterStyle = mCurrentBeautyStyle;
                finalTmpLutTextureId = mBeautyLutTextureId;
                break;
            case FILTER:
                fTmpFilterStyle = mFilterStyle;
                fTmpCurrentFilterStyle = mCurrentFilterStyle;
                finalTmpLutTextureId = mFilterLutTextureId;
                break;
            default:
                return;
        }
        // Written at once on the caller's thread, so the isLut*Enabled checks see the new path and
        // progress before the render thread loads anything.
        fTmpFilterStyle.setFilterData(lutProcessType, updateLutImgPath, updateProgress);
        // Without a render thread only the request is stored; nothing is queued to apply it.
        if (mOffScreenRenderThread == null) {
            return;
        }
        mOffScreenRenderThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Texture work happens only when the requested path differs from the applied one;
                // the applied path starts as "", so a first request such as "a.png" with the
                // texture id still -1 goes to createTextureForLutImage.
                if (fTmpCurrentFilterStyle.mLutImgPath != null && !fTmpCurrentFilterStyle.mLutImgPath.equals(fTmpFilterStyle.mLutImgPath)) {
                    // Switched off while loading, so the pass stays disabled if the load fails.
                    fTmpFilterStyle.mLutEnabled = false;
                    if (fTmpFilterStyle.mLutImgPath != null) {
                        if (finalTmpLutTextureId == -1) {
                            boolean isSuccessCreateTex = createTextureForLutImage(fTmpFilterStyle.mLutProcessType, fTmpFilterStyle.mLutImgPath);
                            if (!isSuccessCreateTex) {
                                mBeautifyReportInfo.report(3, BeautifyReportInfo.LUT_REPORT_TYPE[0], "failed");
                                // On create failure the applied style is not updated, so a later
                                // call with the same path still sees a difference and tries again.
                                return;
                            }
                        } else {
                            if (!updateTextureData(fTmpFilterStyle.mLutProcessType, fTmpFilterStyle.mLutImgPath)) {
                                // On re-upload failure the applied style records the new path with
                                // the LUT disabled, so the same path is not retried.
                                fTmpCurrentFilterStyle.copyFilterData(fTmpFilterStyle);
                                mBeautifyReportInfo.report(3, BeautifyReportInfo.LUT_REPORT_TYPE[0], "failed");
                                return;
                            }
                        }
                        mBeautifyReportInfo.report(3, BeautifyReportInfo.LUT_REPORT_TYPE[0], "succ");
                        fTmpFilterStyle.mLutEnabled = true;
                        Logger.d(TAG, "LutProcessType: " + fTmpFilterStyle.mLutProcessType + " , updateLutImgPath: " + fTmpFilterStyle.mLutImgPath);
                    }
                    fTmpCurrentFilterStyle.copyFilterData(fTmpFilterStyle);
                    // A null request is stored as "" in the applied style so the non-null check
                    // above keeps working; the requested path stays null, which keeps the pass
                    // disabled.
                    if (fTmpCurrentFilterStyle.mLutImgPath == null) {
                        fTmpCurrentFilterStyle.mLutImgPath = "";
                        mBeautifyReportInfo.report(3, BeautifyReportInfo.LUT_REPORT_TYPE[0], "nullPath");
                    }
                }
                // Update progress
                if (fTmpCurrentFilterStyle.mProgress != fTmpFilterStyle.mProgress) {
                    // Progress is applied even when the path did not change; doEffectRender reads
                    // it each frame as progress/100, so 60 gives an intensity of 0.6.
                    fTmpCurrentFilterStyle.mProgress = fTmpFilterStyle.mProgress;
                }
            }
        });
    }

    // Venus
    public void enableVenusEngine(Context context, String urlPath0, String urlPath1) {
        // The engine is created once and only with a non-null context.
        if (mEffectHelloSpi == null && context != null) {
            mEffectHelloSpi = new EffectHelloSpi(context);
        }

        // VenusEngine
        if (!mVenusInitCallback.ismEnableVenus || !mVenusInitCallback.ismEnableBvt) {
            // Repeats initialisation on each call until the callback has reported both flags as
            // true.
            if (null != mEffectHelloSpi) {
                // 初始化VenusEngine
                mEffectHelloSpi.initVenusEngine(mVenusInitCallback, context, "", urlPath0, urlPath1);
            }
        }
        Logger.d(TAG, "mVenusInitCallback, ismEnableVenus:" + mVenusInitCallback.ismEnableVenus
            + " ,ismEnableBvt: " + mVenusInitCallback.ismEnableBvt);
    }

    public void setFaceliftLevel(int level, int alpha) {
        // Does nothing until enableVenusEngine has created the engine.
        if (null != mEffectHelloSpi) {
            mEffectHelloSpi.setFaceliftLevel(level, alpha);
        }
    }

    public void loadStickerMaterial(String materialDir) {
        // The load result arrives through mVenusLoadCallback.
        if(mEffectHelloSpi != null) {
            Logger.d("loadStickerMaterial", "materialDir:" + materialDir);
            mEffectHelloSpi.loadMaterial(materialDir, mVenusLoadCallback);
        }
    }

    public void unloadMaterial() {
        if (null != mEffectHelloSpi) {
            mEffectHelloSpi.unloadMaterial(mVenusUnLoadCallback);
        }
    }

    public boolean isEffectHelloEnabled() {
        // Requires both an engine instance and that engine reporting itself as working.
        return (null != mEffectHelloSpi) && mEffectHelloSpi.isWorking();
    }

    public boolean isLutBeautifyEnabled() {
        // All four conditions must hold: the global switch, a loaded LUT, progress above 0 and a
        // non-null path; with progress 0 the pass is skipped but its texture is kept.
        return (mEnableBeautify && mBeautyStyle.mLutEnabled
            && mBeautyStyle.mProgress > 0 && (mBeautyStyle.mLutImgPath != null));
    }

    public boolean isLutFilterEnabled() {
        // Same as the beauty check but independent of mEnableBeautify.
        return (mFilterStyle.mLutEnabled && mFilterStyle.mProgress > 0
            && (mFilterStyle.mLutImgPath != null));
    }

    public void setSenseARHandler(ISenseARHandler senseARHandlerHandler) {
        Logger.d(TAG, "setSenseARHandler. handler = " + senseARHandlerHandler);
        // Replaced under the lock so isSenseARWorking and releaseSenseARResource see either the
        // old or the new handler.
        synchronized (mSenseARLock) {
            mSenseARHandler = senseARHandlerHandler;
        }
    }

    // in UI thread
    public void runOnRenderThread(Runnable runnable) {
        // The task is dropped without notice when no render thread exists.
        Logger.d(TAG, "runOnRenderThread");
        if (mOffScreenRenderThread != null) {
            mOffScreenRenderThread.queueEvent(runnable);
        }
    }

    public boolean isEffectRenderWorking() {
        // True only if the thread is working and at least one of the four effects is active.
        return mOffScreenRenderThread != null && mOffScreenRenderThread.isWorking()
            && (isLutBeautifyEnabled() || isLutFilterEnabled()
            || isSenseARWorking() || isEffectHelloEnabled());
    }

    public void setImageMirrored(boolean needMirror) {
        mNeedMirrored = needMirror;
    }

    public void requestRender() {
        // Calling before init, or after release, only logs.
        if (!mIsInited) {
            Logger.e(TAG, "not init");
            return;
        }

        mOffScreenRenderThread.requestRender();
    }

    // GL thread
    @Override
    public void onInit(boolean gles30Enable) {
        // Creates both shader filters on the GL thread; if either fails it returns early without
        // setting up the texture ids or colour spec.
        Logger.d(TAG, "onInit. GL30enabled = " + gles30Enable);
        mGLES30Enabled = gles30Enable;

        boolean isSucc;

        mYuvRender = new YuvRenderFilter(true);
        mYuvRender.init();
        isSucc = mYuvRender.isInitialized();
        if (!isSucc) {
            Logger.e(TAG, "Failed to initialize yuv filter");
            return;
        }

        mRgbaRenderFilter = new RgbaRenderFilter(true);
        mRgbaRenderFilter.init();
        isSucc = mRgbaRenderFilter.isInitialized();
        if (!isSucc) {
            Logger.e(TAG, "failed to initialize RgbaRenderFilter");
            return;
        }

        // All three entries start at -1 because no plane texture exists yet.
        mYuvTextureIds = new int[]{-1, -1, -1};

        // Traced through renderYuvFrame, {0, 1} selects the BT.601 full-range matrix and offset.
        mColorSpec = new int[]{0, 1};

        // Re-arms the black-frame test each time the GL context is initialised.
        mNeedTestBlackFrame = true;
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    // GL thread callback
    @Override
    public void onRelease() {
        // Frees every GL object on the GL thread and sets the size back to -1, so a later
        // onRenderFrame rebuilds from nothing.
        Logger.d(TAG, "onRelease");
        if (mYuvTextureIds != null && mYuvTextureIds[0] != -1) {
            GLES20.glDeleteTextures(3, mYuvTextureIds, 0);
            mYuvTextureIds = null;
        }
        if (mYuvRender != null) {
            mYuvRender.destroy();
            mYuvRender = null;
        }
        if (mRgbaRenderFilter != null) {
            mRgbaRenderFilter.destroy();
            mRgbaRenderFilter = null;
        }

        destroyGlResourceSize();
        mFirstFrameRendered = false;

        mCachedFrameInfo = null;
        mVData = null;
        mUData = null;
        mYData = null;
        mRgbaData = null;

        releaseFaceBeautifyResource();

        releaseSenseARResource();

        // Taken with the same lock that doEffectRender holds while using the engine.
        synchronized (mVenusLock) {
            if(mEffectHelloSpi != null) {
                mEffectHelloSpi.releaseRenderResource();
            }
        }

        mWidth = -1;
        mHeight = -1;
    }

    // GL thread callback
    @Override
    public void onRenderFrame() {
        // Input frames are pulled here rather than handed in, so a missing transfer or a null
        // frame simply ends this render.
        FrameInfo frameInfo = null;
        if (mFrameInfoTransfer != null) {
            frameInfo = mFrameInfoTransfer.pullFrame();
        }
        if (null == frameInfo) {
            Logger.e(TAG, "can not pull frame");
            return;
        }

        // The data is expected to hold width*height luma bytes followed by two quarter-size chroma
        // planes.
        int width = frameInfo.width;
        int height = frameInfo.height;
        byte[] bytes = frameInfo.data;

        // create texture
        if (width != mWidth || height != mHeight) {
            Logger.e(TAG, String.format(Locale.ENGLISH, "[onRenderFrame] resize (%d,%d)->(%d,%d)",
                mWidth, mHeight, width, height));

            // The old framebuffers are released and cleared before new ones are created; if
            // creation fails, the frame is dropped and the next frame tries again.
            destroyGlResourceSize();
            createGLResourceSize(width, height);
            if (null == mPreFramebuffer || null == mOutFramebuffer) {
                mWidth = -1;
                mHeight = -1;
                return;
            }

            // Recorded only after both framebuffers were created, so a failed creation is retried
            // on the next frame.
            mWidth = width;
            mHeight = height;
        }

        // Resets priming, so in PBO mode the next frame is cached and not output.
        if (frameInfo.changeRenderAndCpu) {
            mFirstFrameRendered = false;
        }

        // The same viewport covers every framebuffer drawn below, since all of them have the frame
        // size.
        GLES20.glViewport(0, 0, width, height);//设置视口。告诉opengles 怎么使用这个二维surface渲染图元
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);//清除缓存

        mPreFramebuffer.bind();//绑定帧缓存
        //创建  mPreFramebuffer.getFboTexture()  的纹理信息
        //renderYuvFrame这个函数要执行的工作是为 mPreFramebuffer.getFboTexture() 被缓存分配好空间，然后将 bytes 里面的数据填充到这个纹理当中
        renderYuvFrame(mYuvRender, bytes, width, height, 1.0f, mColorSpec);//渲染纹理
        mPreFramebuffer.unbind();//解绑帧缓存

        //经过美颜算法
        final int preTextureId = mPreFramebuffer.getFboTexture();
        // doEffectRender returns its input id when no pass ran, so comparing ids shows whether any
        // effect changed the image.
        int effectTextureId = doEffectRender(preTextureId, frameInfo);
        final boolean isWithEffect = effectTextureId != preTextureId;

        mOutFramebuffer.bind();
        if (isWithEffect) {
            //美化后界面渲染
            drawWithTexture(effectTextureId);
        } else {
            // With no effect, the converted input is copied into the output framebuffer.
            mPreFramebuffer.drawWithTexture(true);
        }

        // Stays false when a read fails or when PBO mode has no previous frame; in that case no
        // conversion happens.
        boolean contentChanged = false;
        // read RGBA PBO buffer(2nd frame data)
        if (mUsedPBO) {
            //后续渲染将pixels录制到buffer中
            mDoublePixelBuffer.bind();
        } else {
            //从mOutFramebuffer读取像素到mRgbaData
            //在这里调用glReadPixels 获取 FBO 中的纹理信息
            contentChanged = mOutFramebuffer.readPixels(mRgbaData);
        }
        mOutFramebuffer.unbind();

        // Pixel-buffer path: this frame's pixels were just queued into one buffer, and the other
        // holds the previous frame.
        if (mUsedPBO) {
            //当前帧pixels录制完成
            mDoublePixelBuffer.unbind();

            // The first frame has nothing to read yet, so the buffers are swapped, the frame is
            // cached and nothing is pushed; output then lags one frame behind input.
            if (!mFirstFrameRendered) {
                mFirstFrameRendered = true;
                mDoublePixelBuffer.swap();
                mCachedFrameInfo = frameInfo;
                Logger.d(TAG, "skip first frame");
                return;
            }

            //读取上一帧的像素到mRgbaData
            contentChanged = mDoublePixelBuffer.readPixels(mRgbaData);
            mDoublePixelBuffer.swap();
        }

        // When a frame is cached, the previous frame is output with the pixels just read and the
        // current one is cached; for example frame N is rendered in call N and written and pushed
        // in call N+1.
        FrameInfo curFrameInfo = frameInfo;
        if (mCachedFrameInfo != null) {
            curFrameInfo = mCachedFrameInfo;
            mCachedFrameInfo = frameInfo;
        } else {
            if (mUsedPBO) {
                Logger.e(TAG, "can not get mCachedFrameInfo");
            }
        }

        // convert RGBA to yuv
        if (contentChanged) {
            //检查黑帧,非黑帧很快的走下面
            if (mNeedTestBlackFrame) {
                // Once a frame with any coloured pixel is seen, the test is off until the next
                // onInit; black frames are pushed with their original YUV bytes.
                mNeedTestBlackFrame = detectBlackFrame(mRgbaData);
                Logger.d(TAG, "mNeedTestBlackFrame = " + mNeedTestBlackFrame);
            }
            // The RGBA result is converted into curFrameInfo.data itself, replacing the input YUV,
            // with the width used as the row stride.
            if (!mNeedTestBlackFrame) {
                //将RGBA  convert rgba to yuv420p in color matrix format
                AutoToucherWrapper.bigo_rgbaToYuv420(
                    curFrameInfo.data, ByteBuffer.wrap(mRgbaData), width, height, width, 601);
            }
        } else {
            // When reading fails, the frame is pushed with its original data.
            Logger.e(TAG, "read pixel failed");
        }

        // output
        if (mFrameInfoTransfer != null) {
            mFrameInfoTransfer.pushFrame(curFrameInfo);
        }
    }

    // for basis algorithm, called by other thread
    public int getFaceNumNone(int width, int height, int orientation, byte[] data) {
        // Returns -1 when no engine exists and 0 for a non-positive size, which lets callers tell
        // these apart from a real face count.
        if (null == mEffectHelloSpi) {
            return -1;
        }

        if (width > 0 && height > 0) {
            return mEffectHelloSpi.getFaceNumBasis(width, height, orientation, data);
        }

        return 0;
    }

    // for advanced algorithm, called by GL thread
    // call must in GL thread
    // mRgbaData is after effect process(RGBA format)
    public int getFaceNumRender() {
        // Uses the engine's own path when it is working; otherwise it runs the basic path on
        // mRgbaData, the last read-back image, which in PBO mode is one frame behind.
        if (null == mEffectHelloSpi) {
            return -1;
        }

        if (isEffectHelloEnabled()) {
            // advanced must call in GL env
            return mEffectHelloSpi.getFaceNumAdvanced();
        } else {
            if (mWidth > 0 && mHeight > 0) {
                return mEffectHelloSpi.getFaceNumBasis(mWidth, mHeight, 0, mRgbaData);
            }
        }

        return 0;
    }

    /**
     * Selects which of the two LUT passes a parameter update targets; NONE_TYPE marks an empty
     * style.
     */
    public enum lutProcessType {
        FACE_BEAUTIFY,
        FILTER,
        NONE_TYPE
    }

    /**
     * Public fields shared by the caller and render threads without a lock; one instance each
     * holds requested and applied state per pass.
     */
    public class ToBFilterData {
        public lutProcessType mLutProcessType;
        public String mLutImgPath;
        public int mProgress;
        public boolean mLutEnabled;

        public ToBFilterData() {
            mLutProcessType = lutProcessType.NONE_TYPE;
            mLutImgPath = "";
            mProgress = 0;
            mLutEnabled = false;
        }

        /**
         * Leaves mLutEnabled unchanged; only the render-thread task switches it.
         */
        public void setFilterData(lutProcessType lutProcessType, String updateLutImgPath, int updateProgress) {
            mLutProcessType = lutProcessType;
            mLutImgPath = updateLutImgPath;
            mProgress = updateProgress;
        }

        /**
         * Copies all four fields, including the enabled flag.
         */
        public void copyFilterData(ToBFilterData srcData) {
            mLutProcessType = srcData.mLutProcessType;
            mLutImgPath = srcData.mLutImgPath;
            mProgress = srcData.mProgress;
            mLutEnabled = srcData.mLutEnabled;
        }

        /**
         * Restores the constructor's values, so the applied path becomes "" and any later non-null
         * request differs from it.
         */
        public void clear() {
            mLutProcessType = lutProcessType.NONE_TYPE;
            mLutImgPath = "";
            mProgress = 0;
            mLutEnabled = false;
        }
    }

    /**
     * Decodes the possibly encrypted image through CipherUtil and loads it into the pass's
     * texture, passing the old id in; success means the returned id is not -1.
     */
    private boolean createTextureForLutImage(lutProcessType lutProcessType, String imgPath) {//创建纹理
        if (imgPath == null) {
            return false;
        }
        //把图片 解析成 bitmap
        Bitmap bitmapImg = CipherUtil.getDecodeBitmap(imgPath);
        if (bitmapImg == null) {
            return false;
        }

        if (lutProcessType == lutProcessType.FACE_BEAUTIFY) {//配置美颜的纹理信息
            mBeautyLutTextureId = OpenGLUtils.loadTexture(bitmapImg, mBeautyLutTextureId);
            return mBeautyLutTextureId != -1;
        } else if (lutProcessType == lutProcessType.FILTER) {
            mFilterLutTextureId = OpenGLUtils.loadTexture(bitmapImg, mFilterLutTextureId);
            return mFilterLutTextureId != -1;
        }
        return false;
    }

    /**
     * Re-uploads a new image into an already existing LUT texture and fails when no texture exists
     * for the type.
     */
    private boolean updateTextureData(lutProcessType lutProcessType, String imgPath) {
        if (imgPath == null) {
            return false;
        }

        Bitmap bitmapImg = CipherUtil.getDecodeBitmap(imgPath);
        if (bitmapImg == null) {
            return false;
        }

        switch (lutProcessType) {
            case FACE_BEAUTIFY:
                if (mBeautyLutTextureId < 0) {
                    return false;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBeautyLutTextureId);
                break;
            case FILTER:
                if (mFilterLutTextureId < 0) {
                    return false;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterLutTextureId);
                break;
            default:
                return false;
        }

        // Replaces mip level 0 of the bound texture with the bitmap, taking its size and format
        // from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmapImg, 0);
        return true;
    }

    /**
     * Checks the R, G and B bytes of each 4-byte pixel and ignores alpha, stopping at the first
     * nonzero value; pixel bytes {0, 0, 0, 255} count as black, and an empty array is reported as
     * black.
     */
    private boolean detectBlackFrame(byte[] rgbaData) {
        boolean allBlack = true;
        int nData = rgbaData.length;
        for (int i = 0; i < nData; i += 4) {
            if (rgbaData[i] != 0 || rgbaData[i + 1] != 0 || rgbaData[i + 2] != 0) {
                allBlack = false;
                break;
            }
        }

        return allBlack;
    }

    /**
     * On framebuffer failure it returns before allocating the byte arrays, and onRenderFrame then
     * resets the size so the next frame retries.
     */
    private void createGLResourceSize(int width, int height) {
        // may null
        mPreFramebuffer = createFramebuffer(width, height);//创建
        mOutFramebuffer = createFramebuffer(width, height);//创建

        if (null == mPreFramebuffer || null == mOutFramebuffer) {
            Logger.e(TAG, "init frameBuffer failed");
            return;
        }

        // Without GLES 3.0, mUsedPBO keeps the false value set by destroyGlResourceSize and pixels
        // are read directly.
        if (mGLES30Enabled) {
            mDoublePixelBuffer = createDoublePixelBuffer(width, height);
            mUsedPBO = mDoublePixelBuffer != null;
            Logger.e(TAG, "use PBO = " + mUsedPBO);
        }

        // For 1280x720 this gives 921600 Y bytes, 230400 bytes each for U and V, and 3686400 RGBA
        // bytes.
        final int picSize = width * height;
        mYData = new byte[picSize];
        mUData = new byte[picSize / 4];
        mVData = new byte[picSize / 4];
        mRgbaData = new byte[picSize * 4];

        // New buffers hold no earlier frame, so PBO output must be primed again.
        mFirstFrameRendered = false;
    }

    /**
     * Also drops the LUT framebuffers and their created flags so they are rebuilt at the new size;
     * the LUT effects and textures survive a resize.
     */
    private void destroyGlResourceSize() {
        if (null != mPreFramebuffer) {
            mPreFramebuffer.release();
            mPreFramebuffer = null;
        }
        if (null != mOutFramebuffer) {
            mOutFramebuffer.release();
            mOutFramebuffer = null;
        }

        if (null != mDoublePixelBuffer) {
            mDoublePixelBuffer.release();
            mDoublePixelBuffer = null;
        }
        mUsedPBO = false;

        if (null != mBeautyFramebuffer) {
            mBeautyFramebuffer.release();
            mBeautyFramebuffer = null;
        }
        if (null != mFilterFramebuffer) {
            mFilterFramebuffer.release();
            mFilterFramebuffer = null;
        }
        mBeautyResCreated = false;
        mFilterResCreated = false;
    }

    /**
     * Returns null instead of a half-initialised framebuffer, which is what the null checks in
     * createGLResourceSize test.
     */
    private FrameBuffer createFramebuffer(int width, int height) {
        FrameBuffer frameBuffer = new FrameBuffer();
        frameBuffer.init(width, height);//初始化FrameBuffer

        if (frameBuffer.isInitialized()) {
            return frameBuffer;
        }

        return null;
    }

    /**
     * Returns null on failure, which leaves mUsedPBO false.
     */
    private DoublePixelBuffer createDoublePixelBuffer(int width, int height) {
        DoublePixelBuffer doublePixelBuffer = new DoublePixelBuffer();
        doublePixelBuffer.init(width, height);

        if (!doublePixelBuffer.isInitialized()) {
            Logger.e(TAG, "DoublePixelBuffer init failed");
            return null;
        }

        return doublePixelBuffer;
    }

    /**
     * Runs on the caller's thread from release; it resets both requested and applied styles but
     * frees no GL textures.
     */
    private void clearLutBeautifyParams() {
        Log.i(TAG, "clearLutBeautifyParams");
        mEnableBeautify = false;

        mBeautyStyle.clear();
        mFilterStyle.clear();
        mCurrentBeautyStyle.clear();
        mCurrentFilterStyle.clear();

        unloadMaterial();

        setFaceliftLevel(0, 0);
    }

    private boolean isSenseARWorking() {
        synchronized (mSenseARLock) {
            // The handler is read and queried while the lock is held, so a concurrent
            // setSenseARHandler cannot swap it between the check and the call.
            ISenseARHandler curSenseARHandler = mSenseARHandler;
            if (curSenseARHandler != null) {
                return curSenseARHandler.isWorking();
            }
        }
        return false;
    }

    private void releaseSenseARResource() {
        synchronized (mSenseARLock) {
            if (mSenseARHandler != null) {
                try {
                    // Exceptions are logged so onRelease goes on to free the engine resources.
                    mSenseARHandler.releaseRenderResource();
                } catch (Exception e) {
                    Logger.e(TAG, "Call releaseRenderResource failed with exception:" + e);
                }
            }
        }
    }

    /**
     * Splits the packed frame into planes and draws them with the matching colour matrix into
     * whichever framebuffer is bound.
     */
    private void renderYuvFrame(YuvRenderFilter yuvRender, byte[] yuvDatas, int width, int height,
                                float alpha, int[] colorSpec) {
        yuvRender.useProgram();
        yuvRender.setAlpha(alpha);
        yuvRender.setSize(width, height);

        int nSize = width * height;
        // Planes sit back to back: for a 4x4 frame, Y is bytes 0 to 15, U bytes 16 to 19 and V
        // bytes 20 to 23.
        System.arraycopy(yuvDatas, 0, mYData, 0, nSize);
        System.arraycopy(yuvDatas, nSize, mUData, 0, nSize / 4);
        System.arraycopy(yuvDatas, nSize * 5 / 4, mVData, 0, nSize / 4);
        //创建纹理信息，并且配置好
        mYuvTextureIds = AudioCommandDispatcher.uploadYuvTextures(mYData, mUData, mVData, width,
            height, mYuvTextureIds);

        // Chooses matrix and offset from mColorSpec as described on that field; the offset follows
        // only the range flag.
        float[] colorMatrix;
        float[] offset;
        if (colorSpec[0] == 1) {
            if (colorSpec[1] != 0) {
                colorMatrix = FilterBase.colorMatBt709Fullrange;
                offset = FilterBase.colorOffsetFullRange;
            } else {
                colorMatrix = FilterBase.colorMatBt709Videorange;
                offset = FilterBase.colorOffsetVideoRange;
            }
        } else {
            if (colorSpec[1] != 0) {
                colorMatrix = FilterBase.colorMatBt601Fullrange;
                offset = FilterBase.colorOffsetFullRange;
            } else {
                colorMatrix = FilterBase.colorMatBt601Videorange;
                offset = FilterBase.colorOffsetVideoRange;
            }
        }

        //执行渲染
        yuvRender.draw(mYuvTextureIds, offset, colorMatrix, 0);

        yuvRender.unUseProgram();
    }

    /**
     * Draws the effect texture into the currently bound framebuffer, clearing to opaque black
     * first.
     */
    private void drawWithTexture(int textureId) {
        int[] videoTextures = new int[1];
        videoTextures[0] = textureId;
        mRgbaRenderFilter.useProgram();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mRgbaRenderFilter.draw(videoTextures, null, null, 0);
        mRgbaRenderFilter.unUseProgram();
    }

    /**
     * Frees LUT effects, textures and framebuffers and resets the created flags, so effects are
     * rebuilt from the applied styles after the next onInit.
     */
    private void releaseFaceBeautifyResource() {
        Logger.d(TAG, "releaseFaceBeautifyResource");

        mBeautyResCreated = false;
        mFilterResCreated = false;
        if (mBeautyLutEffect != null) {
            mBeautyLutEffect.releaseEffect();
            mBeautyLutEffect = null;
        }
        if (mFilterLutEffect != null) {
            mFilterLutEffect.releaseEffect();
            mFilterLutEffect = null;
        }
        // Ids above -1 count as allocated, matching the -1 used for no texture.
        if (mBeautyLutTextureId > -1) {
            int[] textures = new int[1];
            textures[0] = mBeautyLutTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            mBeautyLutTextureId = -1;
        }
        if (mFilterLutTextureId > -1) {
            int[] textures = new int[1];
            textures[0] = mFilterLutTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            mFilterLutTextureId = -1;
        }
        if (null != mBeautyFramebuffer) {
            mBeautyFramebuffer.release();
            mBeautyFramebuffer = null;
        }
        if (null != mFilterFramebuffer) {
            mFilterFramebuffer.release();
            mFilterFramebuffer = null;
        }
    }

    /**
     * Creates only the pieces that are missing: the LUT effect, a texture from the applied style's
     * path, and a framebuffer of the frame size. The result is cached in the created flag, and a
     * texture id of 0 or below counts as missing.
     */
    private boolean createFaceBeautifyResource(lutProcessType lutProcessType, int width, int height) {//创建美颜滤镜资源
        Logger.d(TAG, "createFaceBeautifyResource, lutType = " + lutProcessType);
        switch (lutProcessType) {
            case FACE_BEAUTIFY:
                if (mBeautyLutEffect == null) {//是否已经创建过
                    mBeautyLutEffect = new LutEffect();
                    boolean ret = mBeautyLutEffect.initEffect(null);//创建buffer等和项颜滤镜等算法所需信息
                    if (!ret) {
                        mBeautyLutEffect = null;
                    }
                }
                //如果LUT纹理信息没有创建，那么创建一个。
                if (mBeautyLutTextureId <= 0 && mCurrentBeautyStyle != null) {
                    createTextureForLutImage(lutProcessType, mCurrentBeautyStyle.mLutImgPath);//创建对应的纹理
                }
                //配置 美颜的 Framebuffer中
                if (mBeautyFramebuffer == null) {
                    //创建一个 framebuffer
                    mBeautyFramebuffer = createFramebuffer(width, height);
                }
                //判断 bufferID 是否有效 决定 mBeautyLutEffect 是否可以使用
                mBeautyResCreated = (mBeautyLutEffect != null)
                    && (mBeautyLutTextureId > 0) && (mBeautyFramebuffer != null);
                return mBeautyResCreated;
            case FILTER:
                if (mFilterLutEffect == null) {//是否已经创建过
                    mFilterLutEffect = new LutEffect();
                    boolean ret = mFilterLutEffect.initEffect(null);//创建buffer等和项颜滤镜等算法所需信息
                    if (!ret) {
                        mFilterLutEffect = null;
                    }
                }
                if (mFilterLutTextureId <= 0 && mCurrentFilterStyle != null) {
                    createTextureForLutImage(lutProcessType, mCurrentFilterStyle.mLutImgPath);//创建对应的纹理
                }
                if (mFilterFramebuffer == null) {//创建
                    mFilterFramebuffer = createFramebuffer(width, height);//创建FrameBuffer
                }
                // All three must exist before the filter pass may run.
                mFilterResCreated = (mFilterLutEffect != null) && (mFilterLutTextureId > 0) && (mFilterFramebuffer != null);
                return mFilterResCreated;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs beauty, then filter, then the engine, each taking the previous output texture, and
     * returns the last texture produced; an UnsatisfiedLinkError stops the chain and returns what
     * was produced so far.
     */
    private int doEffectRender(int texture, FrameInfo frameInfo) {//根据纹理进行渲染
        try {
            if (isLutBeautifyEnabled()) {//是否进行美颜渲染
                // When creation fails, it is attempted again on every frame while the pass stays
                // enabled.
                if ((mBeautyResCreated || createFaceBeautifyResource(lutProcessType.FACE_BEAUTIFY, frameInfo.width, frameInfo.height))) {
                    //设置美颜的比例，值在0~1
                    mBeautyLutEffect.setIntensity(mCurrentBeautyStyle.mProgress/100.0f);
                    Logger.d("test", "[EffectRender] process beauty lut effect. strength = " + mCurrentBeautyStyle.mProgress);

                    //执行美颜渲染
                    texture = mBeautyLutEffect.processEffect(texture, mBeautyLutTextureId, frameInfo.width, frameInfo.height,
                        mBeautyFramebuffer.getFboId(), mBeautyFramebuffer.getFboTexture());
                }
            }

            if (isLutFilterEnabled()) {//是否进行滤镜
                if ((mFilterResCreated || createFaceBeautifyResource(lutProcessType.FILTER, frameInfo.width, frameInfo.height))) {
                    mFilterLutEffect.setIntensity(mCurrentFilterStyle.mProgress/100.0f);//设置滤镜数值0~1
                    Logger.d("test", "[EffectRender] process filter lut effect. strength = " + mCurrentFilterStyle.mProgress);
                    texture = mFilterLutEffect.processEffect(texture, mFilterLutTextureId, frameInfo.width, frameInfo.height,
                        mFilterFramebuffer.getFboId(), mFilterFramebuffer.getFboTexture());
                }
            }

            // Held so onRelease cannot release the engine's render resources between the working
            // check and the call.
            synchronized (mVenusLock) {
                if (this.isEffectHelloEnabled()) {
                    texture = mEffectHelloSpi.processWithTexture(frameInfo.data, texture, frameInfo.width, frameInfo.height, mNeedMirrored);

                }
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return texture;
    }
}
