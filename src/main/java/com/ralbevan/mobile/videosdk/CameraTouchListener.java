/*
 * Turns touches on the preview view into camera zoom and focus/metering commands on the YYVideo it
 * is given. onTouch passes every event from that view to two detectors that it creates on first
 * use. The scale detector's listener zooms while the pinch goes on and folds the final factor into
 * video.mScale when it ends. The gesture detector's double-tap listener turns the tap into a focus
 * area and a metering area through calculateTapArea, using video.mMatrix. setMeteringAndFocusArea
 * then applies both areas under video.cameraLock. All the state it reads and writes lives on the
 * shared YYVideo.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.log.Logger;

/**
 * The preview's touch handling: pinch to zoom, double tap to focus and meter at the tapped spot.
 * YYVideo hands it on as its {@code mOnTouchListener}.
 */
public class CameraTouchListener implements View.OnTouchListener {

    /**
     * Recognises the double tap; it stays null until the first touch reaches onTouch.
     */
    public GestureDetector fmDetector;
    
    /**
     * Recognises pinches; like fmDetector, it stays null until the first touch.
     */
    public ScaleGestureDetector zoomingDetector;

    /**
     * Holds all the camera, view and zoom state this listener reads and writes; being final, it is
     * fixed for the listener's lifetime.
     */
    public final YYVideo video;

    public CameraTouchListener(YYVideo video) {
        this.video = video;
    }

    @Override
    @TargetApi(14)
    public boolean onTouch(View v, MotionEvent event) {
        // Touches from any view other than the current preview view are rejected and not consumed.
        if (v != video.mShowView) {
            Logger.v("YYVideo", "wrong view v=" + v + ", mShowView=" + video.mShowView);
            return false;
        }
        
        // Detectors are created lazily on the first touch and reused after that, so listener state
        // carries across gestures.
        if (zoomingDetector == null) {
            zoomingDetector = new ScaleGestureDetector(video.mContext, new ZoomListener());
        }

        if (fmDetector == null) {
            fmDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
            // Only the double-tap callback does anything; the plain SimpleOnGestureListener passed
            // to the constructor leaves every other gesture unhandled.
            fmDetector.setOnDoubleTapListener(new TapListener());
        }
        
        // Both detectors see every event, so a pinch and a double tap can each be recognised from
        // the same stream; returning true keeps later events of the gesture coming here.
        zoomingDetector.onTouchEvent(event);
        fmDetector.onTouchEvent(event);
        return true;
    }
    
    /**
     * Called on every onScale step with the pinch's factor so far; it never writes video.mScale,
     * which only onScaleEnd updates.
     */
    public void zoomByScaleFacotr(float scaleFactor) {
        // The gesture factor is relative to the stored base scale. For example, base 2.0 times
        // factor 1.5 gives 3.0, clamped to [1, mMaxScale]; with mZoomRatio 10 that becomes zoom
        // value 20, then clamped to [1, mMaxZoom].
        scaleFactor *= video.mScale;
        scaleFactor = MathUtils.clamp(scaleFactor, 1.0F, video.mMaxScale);
        
        // A scale of exactly 1.0 gives 0 here, so after the next clamp the lowest zoom sent is 1,
        // not 0.
        int zoomValue = (int) ((scaleFactor - 1.0F) * video.mZoomRatio);
        zoomValue = MathUtils.clamp(zoomValue, 1, video.mMaxZoom);
        // With no open camera the computed zoom is dropped, but onScaleEnd still moves the base
        // scale.
        if (video.mCamera != null) {
            video.mCamera.setZoom(zoomValue);
        }
    }
    
    /**
     * x and y are in the view's coordinates; the margins move them into the scaled preview's
     * coordinates, e.g. a tap at (100, 200) with left margin 30 and top margin 0 becomes (130,
     * 200).
     */
    public void setFocusAndMeteringAreaByTap(final float x, final float y) {
        float adjX = x + video.mLeftMargin;
        float adjY = y + video.mTopMargin;
        
        // Metering uses a region 1.5 times wider and taller than the focus region, both centred on
        // the same tap.
        Rect meteringArea = calculateTapArea(adjX, adjY, 1.5F);
        Rect focusArea = calculateTapArea(adjX, adjY, 1.0F);
        setMeteringAndFocusArea(meteringArea, focusArea);
    }
    
    /**
     * Returns the tap region in legacy area space (centred on zero) or in camera2 sensor pixels,
     * chosen by video.isCamera2Supported; coefficient scales only its size.
     */
    public Rect calculateTapArea(final float x, final float y, final float coefficient) {
        // The view-to-camera matrix is built only once, on the first tap, from the view size at
        // that moment.
        if (video.mMatrix == null) {
            video.mMatrix = new Matrix();
            video.initPointTransform(video.transformMatrix, video.mShowView.getWidth(), video.mShowView.getHeight());
        }
        
        // The region is a tenth of the view per side times the coefficient; it is clamped so it
        // stays inside the scaled preview before mapping.
        int width = (int)(coefficient * video.mViewWidth / 10.0F);
        int height = (int)(coefficient * video.mViewHeight / 10.0F);
        int left = MathUtils.clamp((int)x - width / 2, 0, video.mScaledPreviewWidth - width);
        int top = MathUtils.clamp((int)y - height / 2, 0, video.mScaledPreviewHeight - height);
        
        RectF rect = new RectF(left, top, left + width, top + height);
        // mapRect replaces the rectangle by the axis-aligned bounds of its mapped corners, so a
        // rotating matrix still yields an ordered rectangle.
        video.mMatrix.mapRect(rect);
        
        if (video.isCamera2Supported) {
            // map from the [-1000, 1000] area space to sensor pixel coordinates
            rect.left = MathUtils.clamp((rect.left + 1000.0F) / 2000.0F * video.mSensorWidth, 0.0F, video.mSensorWidth - 1);
            rect.right = MathUtils.clamp((rect.right + 1000.0F) / 2000.0F * video.mSensorWidth, 0.0F, video.mSensorWidth - 1);
            rect.top = MathUtils.clamp((rect.top + 1000.0F) / 2000.0F * video.mSensorHeight, 0.0F, video.mSensorHeight - 1);
            rect.bottom = MathUtils.clamp((rect.bottom + 1000.0F) / 2000.0F * video.mSensorHeight, 0.0F, video.mSensorHeight - 1);
            // Front camera flips both axes in sensor space; the back camera flips only the
            // horizontal axis. Left/right and top/bottom are swapped so the rectangle stays
            // ordered.
            if (video.mFrontCamera) {
                float tmpRight = video.mSensorWidth - 1 - rect.left;
                float tmpLeft = video.mSensorWidth - 1 - rect.right;
                float tmpBottom = video.mSensorHeight - 1 - rect.top;
                float tmpTop = video.mSensorHeight - 1 - rect.bottom;
                
                rect.left = tmpLeft;
                rect.right = tmpRight;
                rect.top = tmpTop;
                rect.bottom = tmpBottom;
            } else {
                float tmpLeft = video.mSensorWidth - 1 - rect.right;
                float tmpRight = video.mSensorWidth - 1 - rect.left;
                
                rect.left = tmpLeft;
                rect.right = tmpRight;
            }
            
        } else {
            // Legacy area space is centred on zero, so negating the edges mirrors it for the front
            // camera.
            if (video.mFrontCamera) {
                float tmpLeft = -rect.right;
                float tmpRight = -rect.left;
                rect.left = tmpLeft;
                rect.right = tmpRight;
                
                float tmpTop = -rect.bottom;
                float tmpBottom = -rect.top;
                rect.top = tmpTop;
                rect.bottom = tmpBottom;
            }
        }
        
        // Edges are rounded to the nearest integer, not truncated.
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    /**
     * Both rectangles come from calculateTapArea, so their units match whichever camera path is
     * active.
     */
    public void setMeteringAndFocusArea(final Rect meteringArea, final Rect focusArea) {
        // Camera calls and the reset scheduling run under cameraLock so they do not race with
        // camera open or close.
        video.cameraLock.lock();
        try {
            if (video.mCameraSupportsMeteringArea) {
                if (video.mCamera != null) {
                    video.mCamera.setMeteringArea(meteringArea);
                }
                if (video.mHandler != null) {
                    // Any pending reset is cancelled first, so the metering area reverts three
                    // seconds after the latest tap, not the first.
                    video.mHandler.removeCallbacks(video.mResetMeteringAreaTask);
                    video.mHandler.postDelayed(video.mResetMeteringAreaTask, 3000L);
                }
            }
            
            if (video.mCamera != null) {
                if (video.mCameraSupportsFocusArea && video.mCameraSupportsAutoFocus) {
                    video.mCamera.setFocusArea(focusArea);
                }
            }
            
            // The autofocus callback is set only on the legacy camera path.
            if (video.mCameraSupportsFocusArea && video.mCameraSupportsAutoFocus && !video.isCamera2Supported) {
                // A new wrapper is built for every tap, each time carrying
                // video.mFocusOnTouchCallback.
                ICamera.AutoFocusCallback autoFocusCallback = new ICamera.AutoFocusCallback<>();
                autoFocusCallback.setAutoFocusCallback(video.mFocusOnTouchCallback);
                if (video.mCamera != null) {
                    video.mCamera.setAutoFocusCallback(autoFocusCallback);
                }
            }
        } finally {
            video.cameraLock.unlock();
        }
    }

    /** Zooms by the pinch's factor; the reached scale becomes the base of the next pinch. */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The last factor seen in the current pinch; it is reset to 1.0 after each pinch, so a
         * pinch that ends without any scale step leaves mScale unchanged.
         */
        private float mFactor = 1.0F;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // false keeps the factor relative to the start of the pinch
            mFactor = detector.getScaleFactor();
            zoomByScaleFacotr(mFactor);
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Example: mScale 2.0 and a final factor 1.5 leave 3.0 as the next pinch's base,
            // clamped to [1, mMaxScale] just as zoomByScaleFacotr clamps it.
            video.mScale = MathUtils.clamp(video.mScale * mFactor, 1.0F, video.mMaxScale);
            mFactor = 1.0F;
        }
    }

    /** A double tap focuses and meters at the tapped point. */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setFocusAndMeteringAreaByTap(e.getX(), e.getY());
            // Returning true marks the double tap as consumed.
            return true;
        }
    }
}
