package com.ralbevan.mobile.videosdk;

import android.view.TextureView;

/**
 * Stand-in for the engine's TextureView renderer (its EGL thread is the maker's). It keeps the
 * view and the GL renderer it is handed and runs one renderer draw per render request, so the
 * engine's render callbacks run; it draws no pixels.
 */
public class TextureViewRender {
    private final TextureView mView;
    private GLES20ImageRender mRenderer;
    public boolean drawPreview;
    public int renderRequests;

    public TextureViewRender(TextureView view) {
        mView = view;
    }

    public void update(GLES20ImageRender renderer) {
        mRenderer = renderer;
        renderer.setDrawPreview(drawPreview);
    }

    public TextureView view() {
        return mView;
    }

    public void setDrawPreview(boolean draw) {
        drawPreview = draw;
        if (mRenderer != null) {
            mRenderer.setDrawPreview(draw);
        }
    }

    public void requestRender() {
        renderRequests++;
        if (mRenderer != null) {
            mRenderer.onDrawFrame(null);
        }
    }

    public void updateDisplay() {
        if (mRenderer != null) {
            mRenderer.updateDisplay();
        }
    }

    public void updateVertexBuffer() {
        if (mRenderer != null) {
            mRenderer.updateVertexBuffer();
        }
    }
}
