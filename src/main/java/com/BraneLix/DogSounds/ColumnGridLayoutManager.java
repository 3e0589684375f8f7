package com.BraneLix.DogSounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} subclass that computes
 * the column count from the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive; it is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Holds the last value given to setSpanCount, which computeColumnCount also uses as the
     * minimum column count.
     */
    protected int spanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on its first call, so each registration recomputes the
            // span count once.
            // Android API 16 and later use
            // removeOnGlobalLayoutListener();
            // earlier versions use the old
            // removeGlobalOnLayoutListener()...
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeColumnCount(spanCount));
        }
    }

    protected final int computeColumnCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return spanCount;
        }
        int minColumnCount = spanCount;
        // A width of 0 means layout has not run yet. The listener repeats the computation after
        // layout, and the current count is kept until then.
        if(recyclerView.getWidth() == 0) {
            // The view hasn't been fully laid out
            // yet, so we'll get zero spans incorrectly.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if(DeviceUtils.isTablet(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = Math.min(DeviceUtils.getScreenWidth(context),
                    context.getResources().getDisplayMetrics().heightPixels);
            // The ideal width comes from the screen's shorter side, so a wider view, as in
            // landscape, gets more columns. For example, with a 1600 x 2560 px screen and a minimum
            // of 4, the ideal width is 400 px, and a 2560 px view gets 6 columns of 426 px.
            int idealColumnWidth = screenWidth / minColumnCount;
            int maxColumnCount = minColumnCount + 9;
            int currentColumnCount = minColumnCount;
            int currentBestError =  Integer.MAX_VALUE;
            int lastError = currentBestError;
            // At most 9 counts are tried, starting at the minimum, and the loop stops as soon as
            // the error starts to grow.
            for(int columnCount = minColumnCount; columnCount < maxColumnCount; ++columnCount) {
                int actualColumnWidth = recyclerViewWidth / columnCount;
                int error = Math.abs(actualColumnWidth - idealColumnWidth);
                if(error < currentBestError) {
                    currentColumnCount = columnCount;
                    currentBestError = error;
                } else if(error > lastError) {
                    // we're getting further from it. No need to continue at this rate...
                    break;
                }
                lastError = error;
            }
            return currentColumnCount;
        } else {
            // On non-tablets the span count is never changed.
            return minColumnCount;
        }
    }

    /**
     * The span count is recomputed once the
     * RecyclerView has been attached and laid out.
     *
     * @param context
     * @param initialSpanCount The minimum or default span count.
     */
    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // spanCount starts at 0 unless setSpanCount has been called; super.setSpanCount rejects
        // values below 1.
        setSpanCount(computeColumnCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
