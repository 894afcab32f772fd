/*
 * Hosts a full-size GLSurfaceView for video inside a RelativeLayout and keeps a background bitmap
 * with its size, pushing changes to a callback. The surface starts GONE. Its LiveGLSurfaceView
 * subclass refuses to become visible until a renderer is set, and it ignores EGL setup calls after
 * that. The view tracks window attachment, drops the bitmap callback on detach, and reports
 * changed layouts to a listener.
 */
package sg.bigo.opensdk.api.struct;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import sg.aestron.common.annotation.NonNull;

public class BigoRendererView extends RelativeLayout {
    /**
     * Shared by the bitmap setter and getters. The callback also lives here, so a detach clears it
     * without losing the bitmap.
     */
    private BitmapInfo mBitmapInfo = new BitmapInfo();

    private GLSurfaceView mSurfaceView;

    private LayoutChangedListener mLayoutChangedListener;

    private boolean mAttached;

    public BigoRendererView(Context context) {
        super(context);
        init(context);
    }

    public BigoRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BigoRendererView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mSurfaceView = createSurface(context);
        // The surface is hidden at first. LiveGLSurfaceView ignores a later VISIBLE request until
        // setRenderer has run on it.
        mSurfaceView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mSurfaceView, params);
    }

    public boolean isAttached() {
        return mAttached;
    }

    public void setBackgroundCallBack(BGCallBack callBack) {
        mBitmapInfo.mCallBack = callBack;
    }

    public void setLayoutChangedListener(BigoRendererView.LayoutChangedListener listener) {
        mLayoutChangedListener = listener;
    }

    public void setBackgroundBitmap(Bitmap bitmap, int width, int height) {
        BitmapInfo info = mBitmapInfo;
        // Compares the bitmap by reference, not by content. Passing the same Bitmap at 720x1280
        // twice notifies once, while the same Bitmap at 360x640 notifies again.
        if (info.mBgBitmap == bitmap && info.mBitmapWidth == width && info.mBitmapHeight == height) {
            return;
        }
        info.mBgBitmap = bitmap;
        info.mBitmapWidth = width;
        info.mBitmapHeight = height;
        // The fields are updated before the callback fires, so the getters already return the new
        // values inside onBitmapChanged.
        BGCallBack callBack = info.mCallBack;
        if (callBack != null) {
            callBack.onBitmapChanged(bitmap, width, height);
        }
    }

    public Bitmap getBackGroundBitmap() {
        return mBitmapInfo.mBgBitmap;
    }

    public int getBackGroundBitmapWidth() {
        return mBitmapInfo.mBitmapWidth;
    }

    public int getBackGroundBitmapHeight() {
        return mBitmapInfo.mBitmapHeight;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        // After a detach the callback is gone, and re-attaching does not restore it, so
        // setBackgroundCallBack has to be called again.
        mBitmapInfo.mCallBack = null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only layouts that changed size or position notify the listener.
        if (changed && mLayoutChangedListener != null) {
            mLayoutChangedListener.onLayoutChanged();
        }
    }

    @NonNull
    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Called from the constructors through init, so an override runs before the subclass's own
     * field initializers.
     */
    public GLSurfaceView createSurface(Context context) {
        return new LiveGLSurfaceView(context);
    }

    public static class BitmapInfo {
        public Bitmap mBgBitmap;
        public int mBitmapWidth;
        public int mBitmapHeight;
        public BGCallBack mCallBack;
    }

    public interface LayoutChangedListener {
        void onLayoutChanged();
    }

    public interface BGCallBack {
        void onBitmapChanged(Bitmap bitmap, int width, int height);
    }

    public static class LiveGLSurfaceView extends GLSurfaceView {
        /**
         * Set to true once in setRenderer and never reset. It gates both visibility and EGL setup.
         */
        private AtomicBoolean isRender = new AtomicBoolean(false);
        public LiveGLSurfaceView(Context context) {
            super(context);
        }

        public LiveGLSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setVisibility(int v) {
            if(getVisibility() == v) {
                return;
            }

            // A VISIBLE request made before a renderer exists is dropped, which keeps the surface
            // hidden. Other values pass through.
            if (v == VISIBLE && !isRender.get()) {
                return;
            }
            super.setVisibility(v);
        }

        @Override
        public void setEGLConfigChooser(EGLConfigChooser configChooser) {
            // GLSurfaceView throws IllegalStateException if EGL setup is changed after
            // setRenderer, so late calls become no-ops here.
            if(isRender.get()) {
                return;
            }
            super.setEGLConfigChooser(configChooser);
        }

        @Override
        public void setRenderer(Renderer renderer) {
            // A second setRenderer is ignored instead of reaching GLSurfaceView, which would
            // reject it with an exception.
            if(isRender.get()) {
                return;
            }
            super.setRenderer(renderer);
            isRender.set(true);
        }

        @Override
        public void setEGLContextClientVersion(int version) {
            if(isRender.get()) {
                return;
            }
            super.setEGLContextClientVersion(version);
        }
    }
}
