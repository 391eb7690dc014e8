package com.galnono.common.dashboards;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager whose swiping can be disabled globally.
 *
 */
public class DashPager extends ViewPager {
	
	/** Switch between enabled and disabled mode. */
	private boolean swipingEnabled = true;
	
	/**
	 * Constructor.
	 * @param context Context.
	 * @param attrs XML attributes.
	 */
    public DashPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// Returning false while disabled means the pager never takes touches away from its child
    	// views.
    	if (swipingEnabled) return super.onInterceptTouchEvent(event); 
        else return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// While disabled the pager leaves the event unconsumed and does not scroll.
    	if (swipingEnabled) return super.onTouchEvent(event); 
        else return false;
    }

    /**
     * Set enable / disable mode.
     * @param swipe True to enable, false to disable.
     */
    public void setSwipingEnabled(boolean swipe) {
        // Read on every touch event, so the change applies from the next event.
        this.swipingEnabled = swipe;
    }

}
