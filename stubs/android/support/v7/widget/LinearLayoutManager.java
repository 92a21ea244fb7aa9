/*
 * Stand-in for the support library's LinearLayoutManager, written for this project. The rows of
 * the RecyclerView stand one below the other; this manager scrolls to a row and finds the first
 * row shown in full.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position to the top at the next layout. */
    public void scrollToPosition(int position) {
        // When no RecyclerView is attached the call is dropped; the support manager keeps the
        // position pending for its next layout.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    /** The position of the first row shown in full, or -1 (NO_POSITION) when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return recyclerView.getRowHolder(i).position;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
