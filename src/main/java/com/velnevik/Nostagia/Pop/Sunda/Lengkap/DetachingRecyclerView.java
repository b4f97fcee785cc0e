/*
 * A RecyclerView that gives up its adapter whenever it leaves its window; the three constructors
 * only pass their arguments to the base class.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Custom RecyclerView that releases the bound adapter when it's detached.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views as the adapter is swapped
        // for null.
        swapAdapter(null, true);
    }
}
