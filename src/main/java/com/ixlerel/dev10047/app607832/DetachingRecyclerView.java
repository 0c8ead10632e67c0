/*
 * A RecyclerView that lets go of its adapter when it leaves its window. Swapping in a null adapter
 * also removes and recycles the child views, so the old adapter no longer holds on to this view
 * tree.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true to swapAdapter removes and recycles the
        // existing item views rather than keeping them.
        swapAdapter(null, true);
    }
}
