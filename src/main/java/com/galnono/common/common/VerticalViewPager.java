/*
 * ViewPager that pages vertically. Touches reach ViewPager with X and Y swapped and scaled to the
 * view's size, and a page transformer cancels the horizontal slide and moves pages vertically
 * instead. setStopPaging(true) makes it ignore touches.
 */
package com.galnono.common.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager {

	private boolean stopPaging = false;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Swaps the X and Y coordinates of your touch event.
	 */
	private MotionEvent swapCoordinates(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();

		// Scales each axis onto the other: with width 400 and height 800, a touch at (100, 400)
		// becomes (200, 200), and swapping again gives back (100, 400).
		float swappedX = (ev.getY() / height) * width;
		float swappedY = (ev.getX() / width) * height;

		ev.setLocation(swappedX, swappedY);
		return ev;
	}

	private class VerticalPageTransformer implements ViewPager.PageTransformer {
		public void transformPage(View view, float position) {
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen above.
				view.setAlpha(0);
			} else if (position <= 1) { // [-1,1]
				view.setAlpha(1);
				// The X shift cancels ViewPager's own horizontal slide, and the Y shift places the
				// page position heights above or below.
				view.setTranslationX(view.getWidth() * -position);
				view.setTranslationY(position * view.getHeight());
			} else { // (1,+Infinity]
				// This page is way off-screen below.
				view.setAlpha(0);
			}
		}
	}
	
	private void initView() {
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (stopPaging)
			return false;

		// The event is changed in place, so it is swapped back before the children receive it.
		boolean intercepted = super.onInterceptTouchEvent(swapCoordinates(ev));
		swapCoordinates(ev); // NOTE: return touch coordinates to original position
		return intercepted;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (stopPaging)
			return false;

        return super.onTouchEvent(swapCoordinates(ev));
    }

	public void setStopPaging(boolean stopPaging) {
		this.stopPaging = stopPaging;
	}
}
