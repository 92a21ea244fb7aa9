/*
 * A RecyclerView that drops its adapter when it is removed from a window; its three constructors
 * only pass their arguments to the parent class.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // The null adapter with true asks RecyclerView to remove and recycle its current item
        // views as the adapter is detached.
        swapAdapter(null, true);
    }
}
