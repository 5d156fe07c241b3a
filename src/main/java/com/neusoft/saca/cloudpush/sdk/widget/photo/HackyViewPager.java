/*
 * Adds a lock flag to ViewPager that both touch hooks check before paging.
 */
package com.neusoft.saca.cloudpush.sdk.widget.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The photo viewer's pager: a ViewPager whose paging can be locked.
 */
public class HackyViewPager extends ViewPager {
	private boolean isLocked;

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked this returns false without calling super, so the pager never intercepts a
		// gesture and the child view keeps receiving it.
		return !isLocked && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Likewise refuses its own touch events while locked, so no drag or fling turns the page.
		return !isLocked && super.onTouchEvent(ev);
	}

	/** While locked, swipes don't turn the page. */
	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
}
