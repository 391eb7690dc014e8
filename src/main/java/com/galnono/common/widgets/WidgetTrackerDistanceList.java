/*
 * Shows a distance tracker as a list row: the device name, an icon, and value and goal with one
 * decimal in a fading TextSwitcher. onFinishInflate fetches the switcher and sets this class as
 * its factory, so makeView creates the TextViews it swaps between. setupWidget writes the name,
 * then calls updateWidget to fill the text and refresh shared UI state. All three changeIcons
 * overloads draw into the one device_icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.image.loader.ImageLoader;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds;

public class WidgetTrackerDistanceList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
	/**
	 * Set in onFinishInflate from distance_value; updateWidget dereferences it directly, so that
	 * view has to exist in the layout.
	 */
	TextSwitcher ts = null;

	public WidgetTrackerDistanceList(Context context) {
		super(context);
	}

	public WidgetTrackerDistanceList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupWidget() {
		((TextView)findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());
		// Populates the value text at setup instead of waiting for the next update call.
		updateWidget();
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_DISTANCE.list;
	}

	@Override
	public void changeIcons(String img) {
		// The loader gets only a target height from computeHeight; width is passed as 0.
		ImageView ivDevIconLeft = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
		ImageLoader.with(getContext())
		.load(img)
		.resize(0, computeHeight())
		.into(ivDevIconLeft);
	}


	@Override
	public void changeIcons(Bitmap bitmap, int idx) {
		// Index 0 is the only icon slot in this row; other indices have no effect.
		if (idx == 0)
			((ImageView)findViewById(ResourceIds.ViewIds.device_icon)).setImageBitmap(bitmap);
	}

	@Override
	public void changeIcons(int icon) {
		((ImageView)findViewById(ResourceIds.ViewIds.device_icon)).setImageResource(IHMain.listIcon(icon, 0));
	}


	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Lookups work here because inflation has finished; the factory is installed before any
		// text is set, as the switcher creates its children from it.
		ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.distance_value);
		if (ts != null) {
			ts.setFactory(this);
			Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			ts.setInAnimation(in);
			ts.setOutAnimation(out);
		}
	}

	@Override
	public View makeView() {
		// Built twice by the TextSwitcher, once per child, with identical centering and medium
		// text style so the faded texts occupy the same place.
		TextView t = new TextView(getContext());
		t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		return t;
	}

	@Override
	public void updateWidget() {
		DevTrackerDistance dev = (DevTrackerDistance) mDevice;

		Double val = dev.getValue();
		Double goal = dev.getGoalValue();
		// Null value gives N/A; a null goal shows the value alone; any other goal, zero included,
		// gives "value/goal", e.g. 3.456 and 5 become "3.5/5.0" plus the unit, with rounding from
		// %.1f.
		if (val == null)
			ts.setText("N/A");
		else if (goal == null)
			ts.setText(String.format("%.1f", val) + " " + dev.getUnit(Unit.DATA_TYPE_DISTANCE).getValue());
		else
			ts.setText(String.format("%.1f", val) + "/" + String.format("%.1f", goal) + " " + dev.getUnit(Unit.DATA_TYPE_DISTANCE).getValue());
		// Shared UI elements update before handleUnknownStatus, and both run on every branch.
		updateUIElements();
		handleUnknownStatus();
	}
}
