/*
 * Stand-in for the support library's RecyclerView, written for this project. It is a vertical
 * LinearLayout that holds one row for each adapter item: for each item the adapter creates a view
 * holder and binds it, and the holder's itemView is added as a row. Notifying the adapter binds
 * the rows again. Rows are not recycled; the layout manager scrolls the rows by the view's scroll
 * offset.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /** Rows are measured by the LinearLayout either way, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /**
     * Replaces the adapter. The rows of the old adapter are removed when
     * removeAndRecycleExistingViews is true or a new adapter brings its own rows.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        } else if (removeAndRecycleExistingViews) {
            removeAllViews();
            holders.clear();
        }
    }

    /** Creates and binds a holder for each adapter item, replacing the rows shown. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            // The view type passed is always 0, as this Adapter has no getItemViewType, while the
            // library passes what getItemViewType returns for the position.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    ViewHolder getRowHolder(int index) {
        return holders.get(index);
    }

    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /** Rows take the height they need; the list keeps the height it is given and scrolls over them. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < getChildCount()) {
            // The row goes to the top, as far as the rows below it reach.
            View last = getChildAt(getChildCount() - 1);
            int maxScroll = Math.max(0, last.getBottom() + getPaddingBottom() - getHeight());
            int y = getChildAt(pendingScrollPosition).getTop() - getPaddingTop();
            scrollTo(0, Math.max(0, Math.min(y, maxScroll)));
            pendingScrollPosition = NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows and holders are rebuilt at once here, while the library only marks the
                // holders invalid and rebinds them on its next layout pass.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            // A null itemView is accepted here, while the library throws IllegalArgumentException.
            this.itemView = itemView;
        }
    }

    /**
     * Only a back reference is held and nothing is laid out, while the library's LayoutManager
     * positions the rows; here the LinearLayout does.
     */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
