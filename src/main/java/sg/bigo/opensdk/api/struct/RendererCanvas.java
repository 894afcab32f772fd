/*
 * A view that paints nothing itself and serves as a placement slot for video rendering inside a
 * BigoRendererView. When it is attached to a window, it checks that some ancestor is a
 * BigoRendererView. When its layout bounds change, it calls the registered Callback. Canvases
 * compare by their position in the shared view tree, so sorting them orders them by child index
 * where their ancestor chains split.
 */
package sg.bigo.opensdk.api.struct;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Surface for {@link BigoRendererView} to hold VideoRenderer.
 * It can manage multiply {@link RendererCanvas} Zorder{@link RendererCanvas#compareTo(RendererCanvas)}
 */
@SuppressWarnings("WeakerAccess")
@DataClass
public class RendererCanvas extends View implements Comparable<RendererCanvas> {
    private static final String TAG = RendererCanvas.class.getSimpleName();

    private Callback mCallback;
    private boolean mAttached;

    /**
     * Climbs every ancestor, not just the direct parent, so the canvas may sit inside intermediate
     * layouts; reaching the top without a match throws.
     */
    private void checkAttachToRendererView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof BigoRendererView) {
                return;
            }
            parent = parent.getParent();
        }
        throw new IllegalStateException("BigoCanvas must within BigoRendererView for render correctly");
    }

    /**
     * Returns the chain from the BigoRendererView down to the canvas. If the climb meets a
     * non-ViewGroup parent first, it returns the partial chain leaf-first and unreversed, and
     * compareTo then treats the canvases as unrelated.
     */
    private List<View> getViewPath(RendererCanvas view) {
        View v = view;
        List<View> list = new ArrayList<>();

        while (!(v instanceof BigoRendererView)) {
            list.add(v);
            if (!(v.getParent() instanceof ViewGroup)) {
                return list;
            }
            v = (ViewGroup) v.getParent();
        }
        list.add(v);
        Collections.reverse(list);
        return list;
    }

    public RendererCanvas(Context context) {
        this(context, null);
    }

    public RendererCanvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RendererCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Deprecated
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Deprecated
    public boolean isAttached() {
        return mAttached;
    }

    @Deprecated
    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final Callback callback = mCallback;
        if (changed && callback != null) {
            callback.onInvalidate();
        }
    }

    @Override
    public void onAttachedToWindow() {
        mAttached = true;
        super.onAttachedToWindow();
        // Edit mode skips the ancestor check, so the canvas can be previewed outside a
        // BigoRendererView.
        if (!isInEditMode()) {
            checkAttachToRendererView();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        mAttached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public int compareTo(RendererCanvas the) {
        if (the == null || the == this) {
            return 0;
        }

        if (!the.isAttached() || !isAttached()) {
            return 0;
        }

        List<View> l0 = getViewPath(this);
        List<View> l1 = getViewPath(the);

        // Both paths must start at the same BigoRendererView; otherwise the canvases compare
        // equal.
        if (l0.size() < 2 || l1.size() < 2 || l0.get(0) != l1.get(0)) {
            return 0;
        }
        int minSize = Math.min(l0.size(), l1.size());
        //ignore first same parent

        ViewGroup parent = (ViewGroup) l0.get(0);
        for (int i = 1; i < minSize; i++) {
            final View c0 = l0.get(i);
            final View c1 = l1.get(i);

            // Example: canvases A and B at indexes 0 and 2 under root R give paths [R, A] and [R,
            // B]; at i = 1 they differ, giving 0 - 2 = -2, so A sorts first.
            if (c0 != c1) {
                return parent.indexOfChild(c0) - parent.indexOfChild(c1);
            }
            parent = (ViewGroup) c0;
        }
        return 0;
    }

    public interface Callback {
        void onInvalidate();
    }
}
