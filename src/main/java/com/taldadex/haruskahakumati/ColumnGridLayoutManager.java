/*
 * Grid layout manager that, on tablets, swaps the given column count for a count that gives
 * columns of about the same width that count would give across the whole screen. The count is
 * recalculated when the manager is attached to a RecyclerView. If the view has no width yet, a
 * one-shot global layout listener waits for measurement and recalculates then. The RecyclerView is
 * held weakly and dropped on detach, so after detaching the count is left as it is.
 */
package com.taldadex.haruskahakumati;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts the columns depending on the screen size
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the value last passed to setSpanCount.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Needs a spanCount above zero. Example: screen 1200 and span 3 give an ideal column width of
     * 400. In a 1600-wide view, 3 gives a difference of 133 and 4 gives 0, so 4 is chosen. Then 5
     * gives 80, which is more than the previous difference, so the loop stops and 4 is returned.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        final int width = recyclerView.getWidth();
        // With no width the input is returned unchanged, and the listener repeats the calculation
        // after layout.
        if (width == 0) {
            // Wait for onLayout measurement
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
        }else{
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                // Tries up to 9 span counts starting at spanCount and picks the one whose column width
                // comes closest to the screen width divided by spanCount
                // Returns spanCount unaltered if we're not a tablet
                int idealWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                int adjustedSpanCount = spanCount;
                int i = 0;
                int offset = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;
                while (i < 9) {
                    int newValue = spanCount + i;
                    int newSpanWidth = width / newValue;
                    int difference = Math.abs(newSpanWidth - idealWidth);
                    // Column width falls as the count rises, so the loop stops once the difference
                    // grows again; an equal difference neither wins nor stops it.
                    if (difference < offset) {
                        adjustedSpanCount = newValue;
                        offset = difference;
                    } else if (difference > previousDifference) {
                        break;
                    }
                    i++;
                    previousDifference = difference;
                }
                spanCount = adjustedSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Set before calculating, because calculateSpanCount reads the view through this
        // reference.
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Later recalculations, on re-attach or after layout, start from the count last applied,
        // not the one given to the constructor.
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on the first layout pass, then recalculates. If the width is still 0,
     * calculateSpanCount registers a fresh listener.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only removal method below API 16;
            // removeOnGlobalLayoutListener replaces it from then on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }else{
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
