/*
 * Grid layout manager that, while attached to a RecyclerView, may raise the requested column count
 * so each column's width comes near a target width. setSpanCount records the requested count.
 * onAttachedToWindow and a one-time global layout listener recompute from it and apply the result
 * through the superclass directly, leaving the request unchanged. The view is held weakly and
 * cleared on detach.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a detached view alive; while it is empty,
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int desiredColumnCount = computeSpanCount(columnCount);
        // This bypasses the override so the computed count does not replace the requested one.
        super.setSpanCount(desiredColumnCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);
        // Remembered so a later recompute starts from the count the caller asked for.
        this.columnCount = columnCount;
    }

    protected final int computeSpanCount(int originalSpanCount) {
        int desiredSpanCount = originalSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return desiredSpanCount;
        }
        int viewWidth = recyclerView.getWidth();
        // A zero width means layout has not happened yet, so the count is recomputed from the
        // first global layout pass.
        if(viewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView));
            return desiredSpanCount;
        }
        Context context = recyclerView.getContext();
        if(ThemeUtils.useAdaptiveColumns(context)) {
            viewWidth = recyclerView.getWidth();
            // The target grid width divided by the requested count gives the width one column
            // should have.
            int idealColumnWidth = ThemeUtils.getTargetGridWidth(context) / originalSpanCount;
            int optimalColumnCount = desiredSpanCount;
            int optimalDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            // picks the column count whose column width comes closest to the ideal width
            for(int spanCount = originalSpanCount; spanCount < originalSpanCount + 9; spanCount++) {
                int computedDelta = Math.abs((viewWidth / spanCount) - idealColumnWidth);
                if(computedDelta < optimalDelta) {
                    optimalColumnCount = spanCount;
                    optimalDelta = computedDelta;
                } else if(computedDelta > previousDelta) {
                    break;
                }
                previousDelta = computedDelta;
            }
            desiredSpanCount = optimalColumnCount;
        } else {
            viewWidth = recyclerView.getWidth();
        }
        return desiredSpanCount;
    }

    /**
     * Removes itself on the first callback, so it applies the count only once per zero-width
     * attempt.
     */
    protected final class GlobalLayoutSpanUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            int desiredColumnCount = computeSpanCount(columnCount);
            // Goes through the superclass for the same reason as onAttachedToWindow, keeping
            // columnCount as the request.
            ColumnGridLayoutManager.super.setSpanCount(desiredColumnCount);
        }
    }
}
