/*
 * Shows a UV-index sensor in a list row. Its whole-number value sits in a fading TextSwitcher,
 * next to an up or down trend arrow held in a ViewSwitcher. onFinishInflate runs first and sets
 * the text factory and the fade animations for both switchers. setupWidget then writes the first
 * value and hides the arrow. Each updateWidget compares the current reading with the previous one
 * to turn the arrow, then swaps the text.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.Unit;

/**
 * Widget class for UV-index sensors (list).
 * @see IHDevice
 */
public class WidgetUVList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
	TextSwitcher ts = null;

	public WidgetUVList(Context context) {
		super(context);
	}
	
	public WidgetUVList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupWidget() {
		DevUV device = (DevUV)mDevice;

		((TextView) findViewById(ViewIds.device_name)).setText(mDevice.getName());
		// The arrow stays hidden until an update has both a current and a previous value to
		// compare.
		findViewById(ViewIds.iconswitcher).setVisibility(View.INVISIBLE);

		Double value = device.getValue();

		if (value == null) {
			TextView tvValue = (TextView) ts.getCurrentView();
			tvValue.setText("N/A");
		} else {
			// The reading is truncated, so 4.7 is shown as 4, then a space and the unit.
			int uvInt = value.intValue();
			TextView tvValue = (TextView) ts.getCurrentView();
			tvValue.setText(uvInt + " " + device.getUnit(Unit.DATA_TYPE_UV).getValue());
		}

		handleUnknownStatus();
	}

	@Override
	public void changeIcons(int idIconFor) {
		((ImageView) findViewById(ViewIds.device_icon)).setImageResource(IHMain.listIcon(idIconFor, 0));
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_UV.list;
	}

	@Override
	public void updateWidget() {
		DevUV device = (DevUV)mDevice;

		Double value = device.getValue();
		Double prevValue = device.getPrevValue();

		// Trend arrow: up/down icon depending on the previous value, hidden when unchanged
		ViewSwitcher vsSwitch = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
		// The arrow is left as it is when either reading is missing.
		if (vsSwitch != null && value != null && prevValue != null) {
			ImageView iView = (ImageView) findViewById(ViewIds.icon_down);
			// The icon_down child is taken as the downward arrow; if it is showing and the value
			// rose, for example from 3 to 5, the switcher moves on to the other child.
			if (vsSwitch.getCurrentView() == iView && (value > prevValue)) {
				vsSwitch.setVisibility(View.VISIBLE);
				vsSwitch.showNext();
			} else if (vsSwitch.getCurrentView() != iView && (value < prevValue)) {
				vsSwitch.setVisibility(View.VISIBLE);
				vsSwitch.showPrevious();
			} else if (value.doubleValue() == prevValue.doubleValue()) {
				vsSwitch.setVisibility(View.INVISIBLE);
			} else {
				// Otherwise the arrow already points the right way and only needs to be visible
				// again, for instance after an equal reading hid it.
				vsSwitch.setVisibility(View.VISIBLE);
			}
		}

		if (value == null) {
			ts.setText("N/A");
		} else {
			int uvInt = value.intValue();
			ts.setText(uvInt + " " + device.getUnit(Unit.DATA_TYPE_UV).getValue());
		}
		updateUIElements();
		handleUnknownStatus();
	}

	@Override
	public View makeView() {
		TextView t = new TextView(getContext());
		t.setLayoutParams(new TextSwitcher.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		return t;
	}

	@Override
	public void onFinishInflate(){
		super.onFinishInflate();

		// Text switcher showing the UV value
		ts = (TextSwitcher) findViewById(ViewIds.uv_value);
		ts.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		ts.setInAnimation(in);
		ts.setOutAnimation(out);

		// The arrow switcher gets the same fade in and fade out as the text, so direction changes
		// animate too.
		ViewSwitcher vsSwitch = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
		vsSwitch.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		vsSwitch.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
	}

	@Override
	public void changeIcons(Bitmap bmp, int idIconFor) {
		if (idIconFor == 0) {
			((ImageView) findViewById(ViewIds.device_icon)).setImageBitmap(bmp);
		}
	}

	@Override
	public void changeIcons(String customIconUrl) {
		ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
		Picasso.with(getContext()).load(customIconUrl).resize(0, computeHeight()).into(iv);
	}
}
