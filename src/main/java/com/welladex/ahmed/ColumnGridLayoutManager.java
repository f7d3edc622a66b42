package com.welladex.ahmed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Customized grid layout manager that calculates the columns based on the recycler view width
 * and target column size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak reference to the recycler view at hand.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<RecyclerView>(null);

	/**
	 * Number of columns requested by the caller.
	 */
	protected int requestedColumns;

	/**
	 * Create a new layout manager.
	 */
    public ColumnGridLayoutManager(Context context, int columns) {
        // requestedColumns is kept in step by the setSpanCount override.
        super(context, columns);
    }

	/**
	 * Compute how many spans should be used given the requested columns.
	 * @param columns requested columns for the target layout (should be greater than zero).
	 * @return Number of spans to use which is always equal to or more than the requested columns.
	 */
    protected final int computeSpanCount(int columns) {

	    // Re-check the recycler view reference
	    RecyclerView recyclerView = recyclerViewRef.get();
	    // Until attached, or after detaching, the requested count is used unchanged.
	    if(recyclerView==null) {
		    // Not attached yet
		    return columns;
	    }
	    // If recycler view has zero width (layout pass hasn't completed) then we
	    // can't compute, so we register for a layout pass and do the actual computing then.
	    if(recyclerView.getWidth()==0) {
		    // The listener removes itself after the first layout pass and then recomputes the
		    // spans.
		    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				    new ColumnGridLayoutManager.LayoutListener(recyclerView));
		    return columns;
	    }
	    // Recycler view must exist in a context
	    Context context = recyclerView.getContext();

	    if(DisplayUtils.isLargeScreen(context)) {

		    final int width = recyclerView.getWidth();
		    // columns must be greater than zero, or this divides by zero. For example, a 1200 px
		    // screen with 3 columns gives a target width of 400.
		    final int targetColWidth = DisplayUtils.getScreenWidth(context)/columns;

		    int cols = columns;
		    int diff = Integer.MAX_VALUE, prevDiff=Integer.MAX_VALUE;
		    // Tries columns up to columns+8 and stops as soon as the difference grows. For
		    // example, a 1600 px view tries 3 (533 px, off by 133), then 4 (400, off by 0), then 5
		    // (320, off by 80), and picks 4.
		    for (int i = 0; i < 9; i++) {
			    int range = columns + i;
			    diff = Math.abs((width / range) - targetColWidth);
			    if (diff < prevDiff) {
				    prevDiff = diff;
				    cols = range;
			    } else if (diff > prevDiff) {
				    // Moving away from the target again
				    break;
			    }
		    }
		    return cols;
	    } else {
		    return columns;
	    }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
	    recyclerViewRef = new WeakReference<RecyclerView>(view);
	    super.setSpanCount( computeSpanCount( requestedColumns ) );
    }

	/**
	 * Implement layout listener to get called immediately after the layout pass. We then
	 * compute the desired spans, and set it.
	 */
	protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView view;

		public LayoutListener(RecyclerView view) {
			this.view = view;
		}

		@Override
		public final void onGlobalLayout() {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
            ColumnGridLayoutManager.super.setSpanCount(
		            computeSpanCount( requestedColumns ) );
		}
	}

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
	    recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A span count set by a caller becomes the request; computed ones are set through super.
		requestedColumns = spanCount;
	}
}
