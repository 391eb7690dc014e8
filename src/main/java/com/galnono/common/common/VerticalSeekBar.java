/*
 * SeekBar that is drawn and touched vertically. Measure specs and sizes are passed on with width
 * and height swapped, and the canvas is rotated before drawing. Touch Y positions are mapped
 * straight to progress, with the top at the maximum.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener onSeekBarChangeListener;
	private boolean touching = false;
	
	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getTouching() {
		return touching;
	}
	
	@Override
	protected void onDraw(Canvas c){  
		// Rotating by -90 degrees and then shifting by the height puts the start of the horizontal
		// bar at the bottom of the view.
		c.rotate(-90);
		c.translate(-getHeight(),0);
		super.onDraw(c);
	}
  
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
  
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touching = true;
				// Progress runs from max at the top down to 0 at the bottom: with max 100 and
				// height 200, y 50 gives 100 - 25 = 75.
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStartTrackingTouch(this);
				}
				break;
	
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStopTrackingTouch(this);
				}
				break;
				
			case MotionEvent.ACTION_UP:
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				touching = false;
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStopTrackingTouch(this);
				}
				break;
		
			case MotionEvent.ACTION_MOVE:
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				break;
		}
		// Every touch is consumed and SeekBar's own handling is skipped, which is why the listener
		// is kept here to send start and stop tracking.
		return true;
	}
  
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChange){
		this.onSeekBarChangeListener = onChange;
		super.setOnSeekBarChangeListener(onChange);
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs the swapped size update so the bar's drawables are laid out again after the
		// progress changes.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
