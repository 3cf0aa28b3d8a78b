package com.branotor.punchsoundeffect;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@code GridLayoutManager} that sets the {@code spanCount} based upon
 * the width of the attached RecyclerView and the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so a detached RecyclerView is not kept alive. It starts with a null
     * referent, so get() can be called before any attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    /**
     * Last value passed to setSpanCount, used as the base for each recomputation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // required for recompute
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The result is fed back through setSpanCount, so each attach starts from the previous
        // result.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // While detached, computeSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Recompute {@code spanCount} based upon column width and screen width.
     *
     * @return recomputed spanCount
     * @see #onAttachedToWindow(RecyclerView)
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }
        // not laid out yet, recompute after the global layout
        if (recyclerView.getWidth() == 0) {
            // Each call made at zero width adds a listener. Each listener removes itself on its
            // first callback.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        // Tablets get a width-based count. Other devices keep the given count.
        if (ScreenUtils.isTablet(context)) {
            return computeSpanCountFixWidth(recyclerView, spanCount);

        } else {

            return
                    computeSpanCountFixNumber(recyclerView, spanCount);
        }
    }

    /**
     * Picks the span count whose column width is closest to the screen width
     * divided by the given spanCount.
     *
     * @return best span count
     */
    protected final int computeSpanCountFixWidth(RecyclerView recyclerView, int spanCount) {
        int width = recyclerView.getWidth();

        // spanCount must be at least 1, or this divides by zero.
        int columnWidth = ScreenUtils.getScreenWidth(recyclerView.getContext()) / spanCount;

        int min = Integer.MAX_VALUE;
        int bestSpanCount = spanCount;

        int prevDistance = Integer.MAX_VALUE;

        // compute, save, use index with smallest distance,
        // break if local minimum
        for (int i = 0; i < 9; i++) {
            int numberOfColumns = spanCount + i;

            int columnWidthPlusPadding = width / numberOfColumns;

            int distance = Math.abs(columnWidthPlusPadding - columnWidth);

            if (distance < min) {
                min = distance;
                bestSpanCount = numberOfColumns;

            } else if (distance > prevDistance) {
                // assume only one local minimum
                break;
            }

            prevDistance = distance;
        }

        return bestSpanCount;
    }

    /**
     * Keeps the given number of spans.
     *
     * @see #computeSpanCount(int)
     * @param spanCount fix number of spans desired
     * @return spanCount unchanged
     */
    protected final int computeSpanCountFixNumber(RecyclerView recyclerView, int spanCount) {
        return spanCount;
    }

    /**
     * ColumnLayoutListener
     *
     * Attached by computeSpanCount(int) to a RecyclerView whose
     * getWidth() returns zero. The GridLayoutManager is found after the
     * global layout is set and the listener is removed. getWidth() should
     * report an actual value at this time.
     */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Target of spanCount setting
         */
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener was renamed in API 16, and the old name is needed below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view's layout manager is a GridLayoutManager. The count is computed from
            // the outer manager's spanCount and reference.
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView
                            .getLayoutManager();
            layoutManager.setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
