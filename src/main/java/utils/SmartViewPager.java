/*
 * Lets a pager sit inside a vertical scroll container. Both touch hooks first record where a
 * gesture began, then still let the normal pager handling run. Once a move has drifted farther
 * sideways than up or down, the scroll view is told to stop intercepting for the rest of that
 * gesture.
 */
package utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ViewPager inside a ScrollView: a swipe that is more horizontal than vertical is kept from the
 * ScrollView.
 */
public class SmartViewPager extends ViewPager {
	private ScrollView scrollView;
	/**
	 * Start point of the current gesture, taken from its ACTION_DOWN and compared against every
	 * later move.
	 */
	private float downX, downY;

	public SmartViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		keepFromScrollView(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		keepFromScrollView(ev);
		return super.onTouchEvent(ev);
	}

	private void keepFromScrollView(MotionEvent ev) {
		// Until setScrollView is called, this does nothing and the pager acts like a plain
		// ViewPager.
		if (scrollView == null)
			return;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			// For example, a move from (100,100) to (130,110) has dx 30 > dy 10, so the scroll
			// view gives up the gesture.
			scrollView.requestDisallowInterceptTouchEvent(true);
		}
	}
}
