package com.brisario.lagulathipluslirikviral2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that attempts to maintain a constant column width and recalculates the number of columns when it is attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference keeps a detached RecyclerView from being held by this manager.
     */
    protected WeakReference<RecyclerView>   recyclerViewRef     = new WeakReference<>(null);

    /**
     * This mirrors the last value given to setSpanCount() and is the default for the next
     * recomputation.
     */
    protected int                           spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView    recyclerView;

        public SpanCountUpdater(final RecyclerView                  recyclerView) {
            this.recyclerView   = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is one-shot. Removing it first stops the layout triggered by
            // setSpanCount() from running it again.
            // removeOnGlobalLayoutListener() exists only from JELLY_BEAN on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        //
        // The recyclerView will be zero-width before it has been laid out first time.
        //
        final RecyclerView  recyclerView    = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver  treeObserver            = recyclerView.getViewTreeObserver();
            final ViewTreeObserver.OnGlobalLayoutListener    spanCountUpdater    = new SpanCountUpdater(recyclerView);

            treeObserver.addOnGlobalLayoutListener(spanCountUpdater);

            return defaultSpanCount;
        } else {
            final Context   context = recyclerView.getContext();

            if (ScreenUtils.isLargeScreen(context)) {
                //
                // The recyclerViewWidth will never be zero after it was laid out the first time.
                //
                final int   recyclerViewWidth       = recyclerView.getWidth();
                // defaultSpanCount must be positive. Example: screen 1200 and default 3 give
                // target 400. A 1000-px view gives 333 (diff 67) for 3 spans and 250 (diff 150)
                // for 4, so the loop stops and 3 is kept.
                final int   targetColumnWidth       = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
                final int   TRY_SPANS               = 9;
                int         minDifference           = Integer.MAX_VALUE;
                // This holds the previous iteration's difference and drives the early stop.
                int         bestColumnWidthDiff     = Integer.MAX_VALUE;
                int         bestSpanCount           = defaultSpanCount;

                // Try growing span counts, keeping the one whose column width is closest to the target,
                // and stop as soon as the difference grows again.
                for (int i = 0; i < TRY_SPANS; ++i) {
                    final int   tryingSpanCount = defaultSpanCount + i;
                    final int   tryingWidth     = recyclerViewWidth / tryingSpanCount;
                    final int   thisColumnWidthDiff = Math.abs(tryingWidth - targetColumnWidth);

                    if (thisColumnWidthDiff < minDifference) {
                        bestSpanCount = tryingSpanCount;
                        minDifference = thisColumnWidthDiff;
                    } else if (thisColumnWidthDiff > bestColumnWidthDiff) {
                        break;
                    }

                    bestColumnWidthDiff = thisColumnWidthDiff;
                }

                return bestSpanCount;
            } else {
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        // The result is fed back into spanCount, so the next attach starts from the last computed
        // count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clearing the reference makes computeSpanCount() return the default while detached.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
