/*
 * A GridLayoutManager that, on wide layouts, picks the column count whose tile width comes closest
 * to DisplayUtils' grid width divided by the constructor's count. The count is computed when the
 * manager attaches to a window. If the RecyclerView has no width yet, a one-shot global layout
 * listener recomputes it after layout. Detaching clears the view reference, so later computations
 * fall back to the default count.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This value is kept in sync by setSpanCount.
     */
    protected int spanCount;

    /**
     * The count given to the constructor, from which the column count is recomputed each time, so
     * that an earlier result does not shift the next one.
     */
    private final int defaultSpanCount;

    /**
     * Held weakly so the manager does not keep the view alive; it is empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;

        int recyclerWidth = recyclerView.getWidth();

        // The width is 0 before the first layout pass; the listener recomputes once the real width
        // is known.
        if (recyclerWidth == 0) {
            // Wait for layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));

            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isWideLayout(context)) {
            final int gridWidth = DisplayUtils.getGridWidth(context);
            // For example, grid width 1200 and default 4 give 300. With a recycler width of 1500,
            // 4 columns give 375 (off by 75), 5 give 300 (off by 0), and 6 give 250 (off by 50,
            // worse), so 5 is returned.
            final int recommendedTileWidth = gridWidth / defaultSpanCount;

            // Try up to nine column counts, starting with the default one
            int proposedWidth, currentColumnCount = defaultSpanCount, bestColumCount = defaultSpanCount, widthDelta, smallestDelta = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                proposedWidth = recyclerWidth / currentColumnCount;

                // find the width that is closest to the recommended width
                widthDelta = Math.abs(proposedWidth - recommendedTileWidth);
                // An equal delta neither updates nor stops the search, so on a tie the smaller
                // count wins; counts run from the default up to the default plus 8.
                if (widthDelta < smallestDelta) {
                    smallestDelta = widthDelta;
                    bestColumCount = currentColumnCount;
                } else if (widthDelta > smallestDelta) {
                    return bestColumCount;
                }

                currentColumnCount++;
            }
            return bestColumCount;
        } else {
            // otherwise keep the default span count
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before computeSpanCount, which reads it.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the protected field equal to the count actually applied, including counts set by
        // the layout listener.
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener is removed first so it fires only once; the old method name is needed
            // below JELLY_BEAN, where removeOnGlobalLayoutListener does not exist. It then
            // recomputes from the default and applies the result to whatever layout manager the
            // view currently has.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

}
