/*
 * Stand-in for the support library's GridLayoutManager, which no registry here serves: holds the
 * span count of a grid.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        // Only stores the count; the library also requests a new layout.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
