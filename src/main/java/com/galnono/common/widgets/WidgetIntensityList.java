/*
 * Shows a device as a list row: its name, its current intensity in a fading TextSwitcher, and an
 * up or down trend arrow held in a ViewSwitcher. onFinishInflate wires both switchers and makes
 * this widget the factory for the text views. setupWidget sets the name, hides the arrow, runs
 * updateWidget and then writes the reading straight into the visible text view. updateWidget
 * compares the current and previous intensity to flip, hide or show the arrow, and fades in the
 * new value.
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
import android.widget.ViewSwitcher.ViewFactory;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.Unit;

public class WidgetIntensityList extends AWidgetSensor implements ViewFactory {

	/**
	 * Assigned in onFinishInflate; setupWidget and updateWidget use it, so they must run after
	 * inflation.
	 */
	TextSwitcher ts = null;

	public WidgetIntensityList(final Context context) {
		super(context);
	}

	public WidgetIntensityList(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public void changeIcons(final int resource) {
		final ImageView ivSwitch = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
		ivSwitch.setImageResource(IHMain.listIcon(resource, 0));
	}

	@Override
	public void changeIcons(final Bitmap resource, final int position) {
		// Only position 0 changes the icon; other positions are ignored.
		if (position == 0) {
			final ImageView ivSwitch = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
			ivSwitch.setImageBitmap(resource);
		}
	}

	@Override
	public void changeIcons(final String url) {
		final ImageView ivSwitch = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
		// A width of 0 lets Picasso keep the aspect ratio while scaling to computeHeight().
		Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(ivSwitch);
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_ELEC.list;
	}

	@Override
	public View makeView() {
		// TextSwitcher calls this for each of its two child views, so both get the same centred
		// medium text style.
		final TextView t = new TextView(getContext());
		t.setLayoutParams(new TextSwitcher.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		return t;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.elec_value);
		// The factory has to be set before any setText on the switcher, since it creates the views
		// that setText fills.
		ts.setFactory(this);
		final Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

		ts.setInAnimation(in);
		ts.setOutAnimation(out);

		final ViewSwitcher switchr = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);

		switchr.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		switchr.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
	}

	@Override
	public void setupWidget() {
		final DevIntensity dev = (DevIntensity) mDevice;
		final TextView tvName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
		tvName.setText(mDevice.getName());

		// Binding data
		final Double intensity = dev.getCurIntensity();

		final ViewSwitcher switchr = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
		switchr.setVisibility(INVISIBLE);

		updateWidget();

		// Writing straight into the current view sets the text with no fade and replaces what
		// updateWidget just wrote. intValue truncates, so 12.7 shows as "12" plus the unit here,
		// but as "12.7" after the next update.
		if (intensity == null) {
			((TextView) ts.getCurrentView()).setText("N/A");
		} else {
			((TextView) ts.getCurrentView()).setText(String.valueOf(intensity.intValue()) + " "
					+ dev.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
		}

		// handleUnknownStatus runs last, after the name, arrow and value are set.
		handleUnknownStatus();
	}

	@Override
	public void updateWidget() {
		final DevIntensity dev = (DevIntensity) mDevice;
		
		final Double intensity = dev.getCurIntensity();
		final Double pintensity = dev.getPrevIntensity();

		final ViewSwitcher switchr = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);

		// Update arrow if needed
		if (switchr != null && intensity != null && pintensity != null) {
			final ImageView down = (ImageView) findViewById(ResourceIds.ViewIds.icon_down);
			// The ViewSwitcher is assumed to hold the down and up arrows. For example, with a
			// previous reading of 5.0, a current reading of 6.2 and the down arrow showing,
			// showNext switches to the up arrow.
			if (switchr.getCurrentView() == down && intensity > pintensity) {
				// Going up & we need to go back up
				switchr.setVisibility(VISIBLE);
				switchr.showNext();
			} else if (switchr.getCurrentView() != down && intensity < pintensity) {
				// Going down & we need to go back down
				switchr.setVisibility(VISIBLE);
				switchr.showPrevious();
			} else if (intensity.doubleValue() == pintensity.doubleValue()) {
				switchr.setVisibility(INVISIBLE);
			} else {
				switchr.setVisibility(VISIBLE);
			}
		}

		if (intensity == null) {
			ts.setText("N/A");
		} else {
			// %.1f uses the default locale, so the decimal separator can be a comma.
			ts.setText(String.format("%.1f", intensity) + " " + dev.getUnit(Unit.DATA_TYPE_INTENSITY).getValue());
		}

		// Update common UI elements
		updateUIElements();

		handleUnknownStatus();
	}
}
