/*
 * Lays out a ListAdapter's items in one row and scrolls them by drag or fling. Every item is given
 * the measured width of item 0. Item positions and the scroll range therefore follow from
 * itemWidth alone, and fill() adds only the views between the first and last visible positions and
 * removes the rest. A data or size change sets dataChanged, and the next onLayout rebuilds every
 * child, measures item 0 again and applies any pending selection. Touches pass through
 * onInterceptTouchEvent and onTouchEvent into track(), which drags once the finger passes the
 * touch slop, flings with a Scroller driven by flinger, and reports state changes to the
 * OnScrollListener.
 */
package carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontal list: the adapter's views side by side, each as wide as the first one, scrolled by
 * dragging or flinging. Only the views on screen are children.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		/**
		 * status is 1 when the list starts scrolling and 2 when it stops.
		 */
		public void onScrollStateChanged(AdapterView<?> view, int status);

		/**
		 * Called after each fill with the first visible position, the number of visible items and
		 * the adapter's count.
		 */
		public void onScroll(AdapterView<?> view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private static final int SCROLLING = 1;
	private static final int STOPPED = 2;

	private ListAdapter adapter;
	private OnScrollListener onScrollListener;
	// The children, by adapter position
	private SparseArray<View> shown = new SparseArray<View>();
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop, minFling, maxFling;
	/**
	 * Width given to every item, taken from item 0; 0 means not measured yet, and fill() adds
	 * nothing until it is set.
	 */
	private int itemWidth = 0;
	/**
	 * Position to scroll to on the next layout, or -1 for none; setAdapter sets it to 0 so a new
	 * adapter starts at the beginning.
	 */
	private int pendingSelection = -1;
	private boolean dataChanged = false;
	private boolean dragging = false;
	private float downX, lastX;
	/**
	 * Starts as STOPPED so that the first drag reports a change to SCROLLING.
	 */
	private int scrollState = STOPPED;

	// Moves the list along a fling, one frame at a time
	private Runnable flinger = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				// Reposts itself each animation frame until the scroller finishes; scrollTo clamps
				// every step and fills in the items that come into view.
				postOnAnimation(this);
			} else {
				setScrollState(STOPPED);
			}
		}
	};

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFling = config.getScaledMinimumFlingVelocity();
		maxFling = config.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		scroller.forceFinished(true);
		pendingSelection = 0;
		// Calls the observer directly so the next layout rebuilds all children even if the adapter
		// never reports a change.
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls the item at position to the start of the list, or as far as the list goes.
	 */
	@Override
	public void setSelection(int position) {
		scroller.forceFinished(true);
		pendingSelection = Math.max(position, 0);
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes which items fit, so the next layout rebuilds the children and
		// measures item 0 again.
		dataChanged = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (adapter == null)
			return;
		if (dataChanged) {
			// Drops every child and resets itemWidth so show(0) below measures item 0 again; views
			// are never reused, and getView always gets a null convertView.
			removeAllViewsInLayout();
			shown.clear();
			itemWidth = 0;
			dataChanged = false;
		}
		if (itemWidth == 0 && adapter.getCount() > 0)
			show(0);
		// Example: pendingSelection 3 with itemWidth 200 gives x = 600, which scrollTo then clamps
		// to the range.
		int x = pendingSelection >= 0 ? pendingSelection * itemWidth : getScrollX();
		pendingSelection = -1;
		scrollTo(x, 0);
	}

	/**
	 * Keeps x inside the list, then shows the items that are on screen.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Example: 10 items of 200 px, no padding and a width of 720 give a range of 2000, so x is
		// kept within 0..1280; when all items fit, the upper bound is negative and max makes it 0.
		super.scrollTo(Math.max(0, Math.min(x, computeHorizontalScrollRange() - getWidth())), 0);
		fill();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		int count = adapter == null ? 0 : adapter.getCount();
		return getPaddingLeft() + count * itemWidth + getPaddingRight();
	}

	private void fill() {
		if (adapter == null || itemWidth == 0 || getWidth() == 0)
			return;
		int count = adapter.getCount();
		// Visible positions from the scroll offset. Example: scrollX 450, width 720, itemWidth
		// 200, no padding: first = 450/200 = 2 and last = (450+720-1)/200 = 5.
		int first = Math.max(0, (getScrollX() - getPaddingLeft()) / itemWidth);
		int last = Math.min(count - 1, (getScrollX() + getWidth() - getPaddingLeft() - 1) / itemWidth);
		// Walks backwards so that removeAt does not shift the indices still to be visited.
		for (int i = shown.size() - 1; i >= 0; i--) {
			int position = shown.keyAt(i);
			if (position < first || position > last) {
				removeViewInLayout(shown.valueAt(i));
				shown.removeAt(i);
			}
		}
		for (int position = first; position <= last; position++) {
			if (shown.get(position) == null)
				show(position);
		}
		invalidate();
		if (onScrollListener != null)
			onScrollListener.onScroll(this, first, last - first + 1, count);
	}

	private void show(int position) {
		View child = adapter.getView(position, null, this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, -1, params, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Once itemWidth is known, every item is forced to it; the first item is measured
		// unconstrained to find it. Height is always the view's inner height.
		child.measure(itemWidth > 0 ? MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		if (itemWidth == 0)
			itemWidth = Math.max(1, child.getMeasuredWidth());
		int left = getPaddingLeft() + position * itemWidth;
		// Placed by position alone: item n's left edge is paddingLeft + n * itemWidth in content
		// coordinates, and scrollX decides what is drawn.
		child.layout(left, getPaddingTop(), left + itemWidth, getPaddingTop() + height);
		shown.put(position, child);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			// A touch that stops a fling is no tap
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			removeCallbacks(flinger);
			if (velocityTracker == null)
				velocityTracker = VelocityTracker.obtain();
			velocityTracker.clear();
			velocityTracker.addMovement(ev);
			// Takes the down only when it stopped a fling; otherwise the children get it, and
			// interception waits until track reports a drag.
			return dragging;
		}
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Claims the down so the moves and the up that follow reach this view when no child took
		// it.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			return true;
		// Decided before track runs, because endTouch clears dragging on the up.
		boolean tap = ev.getActionMasked() == MotionEvent.ACTION_UP && !dragging;
		track(ev);
		if (tap && itemWidth > 0 && ev.getX() + getScrollX() >= getPaddingLeft()) {
			// Example: a tap at x 130 with scrollX 450, no padding and itemWidth 200 gives
			// (130+450)/200 = position 2.
			int position = (int) (ev.getX() + getScrollX() - getPaddingLeft()) / itemWidth;
			View child = shown.get(position);
			if (child != null)
				performItemClick(child, position, adapter.getItemId(position));
		}
		return true;
	}

	// Drags and flings; true while dragging.
	private boolean track(MotionEvent ev) {
		// With no tracker, no down was seen here or endTouch has already run, so the event is
		// ignored.
		if (velocityTracker == null)
			return false;
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				setScrollState(SCROLLING);
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// dx is cut to whole pixels, and lastX moves by the same amount, so the leftover
				// fraction carries into the next move.
				int dx = (int) (lastX - ev.getX());
				lastX -= dx;
				scrollBy(dx, 0);
			}
			return dragging;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFling);
				int velocity = (int) velocityTracker.getXVelocity();
				if (Math.abs(velocity) > minFling) {
					// The velocity is negated because a leftward swipe (negative velocity) must
					// raise scrollX; the fling is bounded by 0 and the same limit scrollTo uses.
					scroller.fling(getScrollX(), 0, -velocity, 0, 0, computeHorizontalScrollRange() - getWidth(), 0, 0);
					postOnAnimation(flinger);
				} else {
					setScrollState(STOPPED);
				}
			}
			return endTouch();
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				setScrollState(STOPPED);
			return endTouch();
		}
		return dragging;
	}

	private boolean endTouch() {
		boolean wasDragging = dragging;
		dragging = false;
		// The tracker is released after every up or cancel and obtained again on the next down.
		velocityTracker.recycle();
		velocityTracker = null;
		return wasDragging;
	}

	private void setScrollState(int state) {
		// Only real changes reach the listener, so a second STOPPED in a row is not reported.
		if (state != scrollState) {
			scrollState = state;
			if (onScrollListener != null)
				onScrollListener.onScrollStateChanged(this, state);
		}
	}
}
