/*
 * A ViewPager with one flag that both touch callbacks check before anything else; while it is
 * false every touch is refused before the pager's own logic sees it.
 */
package com.jalsario.fbphotos;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipes can be switched off. While paging is disabled the pager neither
 * intercepts nor handles touches, so taps still reach the page's own views.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Starts true, so a new pager swipes until setPagingEnabled(false) is called.
	 */
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public boolean isPagingEnabled() {
		return pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Short-circuit: with paging off the superclass never sees the event, not even to
		// intercept.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
