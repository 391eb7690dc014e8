/*
 * A base for widgets backed by a data-service device, where a click opens the device's main graph
 * when the device is graphable and has at least one graph dimension. When the layout has a
 * widgetflipper view and the device is graphable outside demo mode, setupWidget installs a gesture
 * detector: a mainly vertical fling toggles the flipper between its main and alternate view, and
 * taps and long presses go back to the view's own click and long-click handling. flipMainView
 * records which side is showing so each flip chooses showNext or showPrevious.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.devices.AServiceData;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;

import java.util.List;
import java.util.Map;

public abstract class IHDashDataWidget extends IHDashDeviceWidget
{
    private static final String TAG = "IH_IHDashDataWidget";

    private IHViewFlipper mFlipper = null;
    private GestureDetector mGesture = null;

	public IHDashDataWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Every check must pass before the action is tracked and the graph opens; a device that is
		// not an AServiceData, is not graphable or has no graph dimensions makes the click do
		// nothing.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDevice != null && mDevice instanceof AServiceData) {
					AServiceData servicedata = ((AServiceData) mDevice);
					if (servicedata.isGraphable()) {
						if (servicedata.getGraphDimensions() != null
								&& servicedata.getGraphDimensions().size() > 0) {
                            trackWidgetAction();
                            GraphUtils.showMainGraph(activity, mDevice, 0);
						}
					}
				}
			}
		});
	}

    /**
     * True while the flipper shows its main view; flipView inverts it after each move.
     */
    private boolean flipMainView = true;
    /**
     * Cleared and set to null when the flipper goes back to the main view.
     */
    List<Map.Entry<Long, Double>> listData = null;
    private void flipView() {
        // The flipper is looked up again on every flip, and the method returns without change when
        // the layout has none.
        mFlipper = (IHViewFlipper) findViewById(R.ViewIds.widgetflipper);

        if (mFlipper == null) {
            return;
        }

        // From the main view step forward to the next child; otherwise step back and release
        // listData.
        if (flipMainView) {

            mFlipper.showNext();
        } else {
            mFlipper.showPrevious();
			if (listData != null) {
				listData.clear();
				listData = null;
			}
        }

        flipMainView = !flipMainView;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Adds nothing to the inherited configuration items.
        List<DialogItem> menuItems = super.getConfigurationMenuItems();
        return menuItems;
    }

    @Override
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> menuItems = super.getRootMenuItems();
        return menuItems;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Previews in the layout editor stop here, before any device cast or gesture setup.
        if (isInEditMode()) {
            return;
        }

        mFlipper = (IHViewFlipper) findViewById(R.ViewIds.widgetflipper);
        if (mFlipper != null) {

            if (!isDemoMode) {
                // Precondition: with a flipper present outside demo mode, a non-null mDevice must
                // be an AServiceData, since it is cast without an instanceof check.
                if (mDevice != null && ((AServiceData) mDevice).isGraphable()) {
                    mGesture = new GestureDetector(
                            getContext(),
                            new GestureDetector.OnGestureListener() {

                                @Override
                                public boolean onDown(MotionEvent e) {
                                    return false;
                                }

                                @Override
                                public boolean onFling(MotionEvent e1,
                                                       MotionEvent e2, float velocityX,
                                                       float velocityY) {
                                    IHUtils.logWarn(TAG, "FLING identified !");
                                    boolean changed = false;
                                    // Only flings that are more vertical than horizontal count:
                                    // velocityY -900 with velocityX 200 flips and consumes the
                                    // event, while velocityY 100 with velocityX 800 returns false.
                                    // Up and down both call flipView.
                                    if (Math.abs(velocityY) > Math.abs(velocityX)) {
                                        if (e1.getY() > e2.getY()) {
                                            flipView();
                                        } else {
                                            flipView();
                                        }
                                        changed = true;
                                    }

                                    return changed;
                                }

                                @Override
                                public void onLongPress(MotionEvent e) {
                                    // Long presses are forwarded to performLongClick because the
                                    // touch listener below takes every event.
                                    performLongClick();
                                }

                                @Override
                                public boolean onScroll(MotionEvent e1,
                                                        MotionEvent e2, float distanceX,
                                                        float distanceY) {
                                    return false;
                                }

                                @Override
                                public void onShowPress(MotionEvent e) {

                                }

                                @Override
                                public boolean onSingleTapUp(MotionEvent e) {
                                    // Taps reach the click listener set in the constructor through
                                    // performClick, which returns whether a listener handled it.
                                    return performClick();
                                }

                            });
                    mGesture.setIsLongpressEnabled(true);
                    setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning true for every event means the view's default click and
                            // long-click detection never runs; the detector callbacks above stand
                            // in for it.
                            mGesture.onTouchEvent(event);
                            return true;
                        }
                    });
                }
            }
        }
    }
}
