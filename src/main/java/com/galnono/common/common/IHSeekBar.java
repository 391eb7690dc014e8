/*
 * SeekBar that records whether a finger is on it, setting the flag on touch down and clearing it
 * on up or cancel. getTouching exposes the flag, and SeekBar still handles the touch itself.
 */
package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class IHSeekBar extends SeekBar {
	private boolean touching = false;
	
	public IHSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean getTouching() {
		return touching;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	touching = true;
        	break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        	touching = false;
            break;
		}

		return super.onTouchEvent(event);
	}
}
