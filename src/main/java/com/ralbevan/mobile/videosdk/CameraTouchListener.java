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

    public GestureDetector fmDetector;
    
    public ScaleGestureDetector zoomingDetector;

    public final YYVideo this$0;

    public CameraTouchListener(YYVideo video) {
        this$0 = video;
    }

    @Override
    @TargetApi(14)
    public boolean onTouch(View v, MotionEvent event) {
        // Touches from any view other than the current preview view are rejected and not consumed.
        if (v != this$0.mShowView) {
            Logger.v("YYVideo", "wrong view v=" + v + ", mShowView=" + this$0.mShowView);
            return false;
        }
        
        // Detectors are created lazily on the first touch and reused after that, so listener state
        // carries across gestures.
        if (zoomingDetector == null) {
            zoomingDetector = new ScaleGestureDetector(this$0.mContext, new ZoomListener());
        }

        if (fmDetector == null) {
            fmDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
            fmDetector.setOnDoubleTapListener(new TapListener());
        }
        
        // Both detectors see every event, so a pinch and a double tap can each be recognised from
        // the same stream; returning true keeps later events of the gesture coming here.
        zoomingDetector.onTouchEvent(event);
        fmDetector.onTouchEvent(event);
        return true;
    }
    
    public void zoomByScaleFacotr(float scaleFactor) {
        // The gesture factor is relative to the stored base scale. For example, base 2.0 times
        // factor 1.5 gives 3.0, clamped to [1, mMaxScale]; with mZoomRatio 10 that becomes zoom
        // value 20, then clamped to [1, mMaxZoom].
        scaleFactor *= this$0.mScale;
        scaleFactor = MathUtils.clamp(scaleFactor, 1.0F, this$0.mMaxScale);
        
        int zoomValue = (int) ((scaleFactor - 1.0F) * this$0.mZoomRatio);
        zoomValue = MathUtils.clamp(zoomValue, 1, this$0.mMaxZoom);
        if (this$0.mCamera != null) {
            this$0.mCamera.setZoom(zoomValue);
        }
    }
    
    public void setFocusAndMeteringAreaByTap(final float x, final float y) {
        float adjX = x + this$0.mLeftMargin;
        float adjY = y + this$0.mTopMargin;
        
        // Metering uses a region 1.5 times wider and taller than the focus region, both centred on
        // the same tap.
        Rect meteringArea = calculateTapArea(adjX, adjY, 1.5F);
        Rect focusArea = calculateTapArea(adjX, adjY, 1.0F);
        setMeteringAndFocusArea(meteringArea, focusArea);
    }
    
    public Rect calculateTapArea(final float x, final float y, final float coefficient) {
        // The view-to-camera matrix is built only once, on the first tap, from the view size at
        // that moment.
        if (this$0.mMatrix == null) {
            this$0.mMatrix = new Matrix();
            this$0.initPointTransform(this$0.transformMatrix, this$0.mShowView.getWidth(), this$0.mShowView.getHeight());
        }
        
        // The region is a tenth of the view per side times the coefficient; it is clamped so it
        // stays inside the scaled preview before mapping.
        int width = (int)(coefficient * this$0.mViewWidth / 10.0F);
        int height = (int)(coefficient * this$0.mViewHeight / 10.0F);
        int left = MathUtils.clamp((int)x - width / 2, 0, this$0.mScaledPreviewWidth - width);
        int top = MathUtils.clamp((int)y - height / 2, 0, this$0.mScaledPreviewHeight - height);
        
        RectF rect = new RectF(left, top, left + width, top + height);
        this$0.mMatrix.mapRect(rect);
        
        if (this$0.isCamera2Supported) {
            // map from the [-1000, 1000] area space to sensor pixel coordinates
            rect.left = MathUtils.clamp((rect.left + 1000.0F) / 2000.0F * this$0.mSensorWidth, 0.0F, this$0.mSensorWidth - 1);
            rect.right = MathUtils.clamp((rect.right + 1000.0F) / 2000.0F * this$0.mSensorWidth, 0.0F, this$0.mSensorWidth - 1);
            rect.top = MathUtils.clamp((rect.top + 1000.0F) / 2000.0F * this$0.mSensorHeight, 0.0F, this$0.mSensorHeight - 1);
            rect.bottom = MathUtils.clamp((rect.bottom + 1000.0F) / 2000.0F * this$0.mSensorHeight, 0.0F, this$0.mSensorHeight - 1);
            // Front camera flips both axes in sensor space; the back camera flips only the
            // horizontal axis. Left/right and top/bottom are swapped so the rectangle stays
            // ordered.
            if (this$0.mFrontCamera) {
                float tmpRight = this$0.mSensorWidth - 1 - rect.left;
                float tmpLeft = this$0.mSensorWidth - 1 - rect.right;
                float tmpBottom = this$0.mSensorHeight - 1 - rect.top;
                float tmpTop = this$0.mSensorHeight - 1 - rect.bottom;
                
                rect.left = tmpLeft;
                rect.right = tmpRight;
                rect.top = tmpTop;
                rect.bottom = tmpBottom;
            } else {
                float tmpLeft = this$0.mSensorWidth - 1 - rect.right;
                float tmpRight = this$0.mSensorWidth - 1 - rect.left;
                
                rect.left = tmpLeft;
                rect.right = tmpRight;
            }
            
        } else {
            // Legacy area space is centred on zero, so negating the edges mirrors it for the front
            // camera.
            if (this$0.mFrontCamera) {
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
        
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    public void setMeteringAndFocusArea(final Rect meteringArea, final Rect focusArea) {
        // Camera calls and the reset scheduling run under cameraLock so they do not race with
        // camera open or close.
        this$0.cameraLock.lock();
        try {
            if (this$0.mCameraSupportsMeteringArea) {
                if (this$0.mCamera != null) {
                    this$0.mCamera.setMeteringArea(meteringArea);
                }
                if (this$0.mHandler != null) {
                    // Any pending reset is cancelled first, so the metering area reverts three
                    // seconds after the latest tap, not the first.
                    this$0.mHandler.removeCallbacks(this$0.mResetMeteringAreaTask);
                    this$0.mHandler.postDelayed(this$0.mResetMeteringAreaTask, 3000L);
                }
            }
            
            if (this$0.mCamera != null) {
                if (this$0.mCameraSupportsFocusArea && this$0.mCameraSupportsAutoFocus) {
                    this$0.mCamera.setFocusArea(focusArea);
                }
            }
            
            // The autofocus callback is set only on the legacy camera path.
            if (this$0.mCameraSupportsFocusArea && this$0.mCameraSupportsAutoFocus && !this$0.isCamera2Supported) {
                ICamera.AutoFocusCallback autoFocusCallback = new ICamera.AutoFocusCallback<>();
                autoFocusCallback.setAutoFocusCallback(this$0.mFocusOnTouchCallback);
                if (this$0.mCamera != null) {
                    this$0.mCamera.setAutoFocusCallback(autoFocusCallback);
                }
            }
        } finally {
            this$0.cameraLock.unlock();
        }
    }

    /** Zooms by the pinch's factor; the reached scale becomes the base of the next pinch. */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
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
            this$0.mScale = MathUtils.clamp(this$0.mScale * mFactor, 1.0F, this$0.mMaxScale);
            mFactor = 1.0F;
        }
    }

    /** A double tap focuses and meters at the tapped point. */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setFocusAndMeteringAreaByTap(e.getX(), e.getY());
            return true;
        }
    }
}
