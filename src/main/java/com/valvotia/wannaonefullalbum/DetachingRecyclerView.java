/*
 * A RecyclerView that also drops its adapter whenever it is detached from its window, so a
 * detached list keeps no adapter until one is set again.
 */
package com.valvotia.wannaonefullalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from its window.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the existing item views and recycles them rather than
        // keeping them for the next adapter.
        swapAdapter(null, true);
    }
}
