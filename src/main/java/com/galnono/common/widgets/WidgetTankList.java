/*
 * List row for tank devices that shows the name, the level in volume units and an arrow telling
 * whether the level rose or fell since the previous reading. onFinishInflate sets this class as
 * the factory for the value TextSwitcher and adds fade animations to both switchers. It must run
 * before setupWidget, which writes the first value without animation and hides the arrow. Each
 * updateWidget compares the current and previous values, flips or hides the arrow and fades in the
 * new text.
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

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.Unit;

public class WidgetTankList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

	/**
	 * Set in onFinishInflate; null until the layout is inflated.
	 */
	TextSwitcher valueSwitcher = null;
	
	public WidgetTankList(Context context) {
		super(context);
	}
	
	public WidgetTankList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void changeIcons(int resourceId) {
		ImageView curIcon = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
		curIcon.setImageResource(IHMain.listIcon(resourceId, 0));
	}

	@Override
	public void changeIcons(Bitmap bitmap, int valueIdx) {
		// The row has a single icon view, so only value index 0 is used and other bitmaps are
		// dropped.
		if (valueIdx == 0) {
			ImageView curIcon = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
			curIcon.setImageBitmap(bitmap);
		}
	}

    @Override
    public void changeIcons(String url) {
        ImageView curIcon = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
        // A width of 0 lets Picasso keep the aspect ratio while scaling to the row height.
        Picasso.with(getContext()).load(url).resize(0,
            computeHeight()).into(curIcon);
    }

	@Override
	protected int getDefaultIconIdx() {
		return (mIHm.mCurIcons.DEV_TANK.list);
	}

	/**
	 * Return the view used to display formatted text of the sensor
	 * in the widget. This is initialized in {@link onFinishInflate}.
	 * This is a part of IH implementation of ViewFactory interface
	 * that switches between text to display sensor value.
	 *
	 * @see ViewFactory
	 */
	@Override
	public View makeView() {
		// TextSwitcher calls this for each of its two children when setFactory runs, so both
		// children get the same size, vertical centring and medium text style.
		TextView t = new TextView(getContext());
		t.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		return t;
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		valueSwitcher = (TextSwitcher) findViewById(ResourceIds.ViewIds.tank_value);
		valueSwitcher.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		valueSwitcher.setInAnimation(in);
		valueSwitcher.setOutAnimation(out);

		ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
		Animation inAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation outAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		iconSwitcher.setInAnimation(inAnim);
		iconSwitcher.setOutAnimation(outAnim);
	}
	
	@Override
	public void setupWidget() {
		DevTank curDev = (DevTank)mDevice;
		
		TextView deviceName = (TextView)findViewById(ResourceIds.ViewIds.device_name);
		deviceName.setText(mDevice.getName());

		ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
		// The arrow stays hidden until a change in value is seen. INVISIBLE keeps its space, so
		// the row doesn't shift.
		iconSwitcher.setVisibility(View.INVISIBLE);
		
		Double devValue = curDev.getValue();
		// Text goes straight into the current child rather than through valueSwitcher.setText, so
		// the first value appears without the fade.
		if (devValue == null) {
			((TextView)valueSwitcher.getCurrentView()).setText("N/A");
		} else {
			((TextView)valueSwitcher.getCurrentView()).setText(String.format("%.1f", devValue) + curDev.getUnit(Unit.DATA_TYPE_VOLUME).getValue());
		}
		
		handleUnknownStatus();
	}
	
	@Override
	public void updateWidget() {
		DevTank curDev = (DevTank)mDevice;

		Double devValue = curDev.getValue();
		Double prevValue = curDev.getPrevValue();
		
		ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
		// The arrow is left untouched when either value is null, since no direction can be
		// derived.
		if (iconSwitcher != null && devValue != null && prevValue != null) {
			ImageView down = (ImageView)findViewById(ResourceIds.ViewIds.icon_down);
			// Example: the down arrow is shown and the level goes from 40.0 to 42.5, so the
			// switcher moves to the other arrow. Going from 42.5 to 41.0 while the down arrow
			// isn't shown moves it back. An equal value hides the arrow, and a change in the same
			// direction as the shown arrow just makes it visible again.
			if (iconSwitcher.getCurrentView() == down && devValue > prevValue) {
				iconSwitcher.setVisibility(View.VISIBLE);
				iconSwitcher.showNext();
			} else if (iconSwitcher.getCurrentView() != down && devValue < prevValue) {
				iconSwitcher.setVisibility(View.VISIBLE);
				iconSwitcher.showPrevious();
			} else if (devValue.doubleValue() == prevValue.doubleValue()) iconSwitcher.setVisibility(View.INVISIBLE);
			else iconSwitcher.setVisibility(View.VISIBLE);
			// Make invisible, not gone, as the switcher size shouldn't vary
		}
		
		if (devValue == null) {
			// TextSwitcher.setText writes into the hidden child and swaps it in, which gives the
			// fade between the old and new value.
			valueSwitcher.setText("N/A");
		} else {
			valueSwitcher.setText(String.format("%.1f", devValue) + curDev.getUnit(Unit.DATA_TYPE_VOLUME).getValue());
		}
		
		updateUIElements();
		handleUnknownStatus();
	}
}
