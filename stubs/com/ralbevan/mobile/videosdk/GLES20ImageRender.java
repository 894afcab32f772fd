package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the engine's YUV/atlas GL renderer (shaders, geometry and draw calls are the
 * maker's). It keeps every setting it is handed and, on each draw, runs the engine's callbacks in
 * the real order (draw event, layout update, render data hand-over) and keeps the picture it was
 * given, so the engine's render path runs; it draws no pixels.
 */
public class GLES20ImageRender implements GLSurfaceView.Renderer {

    public interface UpdateRenderUserInfoCallback {
        void updateRenderUserInfo();
    }

    public interface PrepareRenderDataListener {
        boolean onPreparingRenderData(long uid, GLES20ImageRender render, boolean isGlSurfaceView);
    }

    public interface NotifyDrawEventListener {
        void notifyDrawEvent();
    }

    public interface IsHostGetter {
        boolean isHost();
    }

    public interface ICameraPropertyGetter {
        boolean isFrontCamera();
    }

    public long uid;
    public final boolean useAssetShader;
    private final ReentrantLock mRenderLock;
    private final UpdateRenderUserInfoCallback mUpdateCallback;
    private final PrepareRenderDataListener mPrepareListener;
    private final NotifyDrawEventListener mDrawListener;
    private final IsHostGetter mHostGetter;
    private final ICameraPropertyGetter mCameraGetter;
    private IRenderModeGetter mRenderModeGetter;
    private YYVideo.OnSurfaceChangedListener mSurfaceChangedListener;

    public boolean drawPreview;
    public boolean pkMode;
    public RenderData renderDataToShow;
    public YYVideo.BackgroundData backgroundData;
    public YYVideo.CropInfo cropInfo;
    public YYVideo.Orientation displayOrientation;
    public YYVideo.RenderMode streamRenderMode;
    public YYVideo.RenderMode showViewRenderMode;
    public YYVideo.RenderModePriority renderModePriority;
    public boolean frontCamera;
    public boolean frontCameraMirrorImage;
    public int width;
    public int height;
    public int framesDrawn;
    public int displayUpdates;
    public int vertexUpdates;

    public GLES20ImageRender(long uid, boolean useAssetShader, ReentrantLock renderLock, ReentrantLock imageLock,
                             ReentrantLock backgroundLock, UpdateRenderUserInfoCallback updateCallback,
                             PrepareRenderDataListener prepareListener, NotifyDrawEventListener drawListener,
                             IsHostGetter hostGetter, ICameraPropertyGetter cameraGetter) {
        this.uid = uid;
        this.useAssetShader = useAssetShader;
        mRenderLock = renderLock;
        mUpdateCallback = updateCallback;
        mPrepareListener = prepareListener;
        mDrawListener = drawListener;
        mHostGetter = hostGetter;
        mCameraGetter = cameraGetter;
    }

    public GLES20ImageRender setRenderModeGetter(IRenderModeGetter getter) {
        mRenderModeGetter = getter;
        return this;
    }

    public void setOnSurfaceChanged(YYVideo.OnSurfaceChangedListener listener) {
        mSurfaceChangedListener = listener;
    }

    public void setDrawPreview(boolean draw) {
        drawPreview = draw;
    }

    public void setPkMode(boolean pk) {
        pkMode = pk;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setRenderDataToShow(RenderData data) {
        renderDataToShow = data;
    }

    public void setmBackgroundData(YYVideo.BackgroundData data) {
        backgroundData = data;
    }

    public void setmCropInfo(YYVideo.CropInfo info) {
        cropInfo = info;
    }

    public void setmDisplayOrientation(YYVideo.Orientation orientation) {
        displayOrientation = orientation;
    }

    public void setmStreamRenderMode(YYVideo.RenderMode mode) {
        streamRenderMode = mode;
    }

    public void setmShowViewRenderMode(YYVideo.RenderMode mode) {
        showViewRenderMode = mode;
    }

    public void setmRenderModePriority(YYVideo.RenderModePriority priority) {
        renderModePriority = priority;
    }

    public void setmFrontCamera(boolean front) {
        frontCamera = front;
    }

    public void setmFrontCameraMirrorImage(boolean mirror) {
        frontCameraMirrorImage = mirror;
    }

    public void updateDisplay() {
        displayUpdates++;
    }

    public void updateVertexBuffer() {
        vertexUpdates++;
    }

    /** The render mode the engine gives for this renderer's user. */
    public YYVideo.RenderMode renderMode() {
        return mRenderModeGetter == null ? showViewRenderMode : mRenderModeGetter.get(uid);
    }

    public boolean isHost() {
        return mHostGetter != null && mHostGetter.isHost();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        if (mSurfaceChangedListener != null) {
            mSurfaceChangedListener.onSurfaceChanged(uid, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mDrawListener != null) {
            mDrawListener.notifyDrawEvent();
        }
        mRenderLock.lock();
        try {
            if (mUpdateCallback != null) {
                mUpdateCallback.updateRenderUserInfo();
            }
            if (mPrepareListener != null && mPrepareListener.onPreparingRenderData(uid, this, true)) {
                if (renderDataToShow != null) {
                    renderDataToShow.rendered = true;
                }
                framesDrawn++;
            }
        } finally {
            mRenderLock.unlock();
        }
    }
}
