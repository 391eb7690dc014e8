/*
 * Shows a CO2 intensity device as a list row with three parts: its name, the current reading in a
 * fading text switcher, and an arrow that marks whether the reading rose or fell. onFinishInflate
 * wires the switcher's view factory and the fade animations. setupWidget then fills in the name
 * and first value without animation and hides the arrow. updateWidget compares the device's
 * current and previous readings to set the arrow before fading in the new text. The text switcher
 * field is assigned during inflation, and both later methods rely on it.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCO2Intensity;
import com.galnono.common.devices.Unit;

public class WidgetCO2IntensityList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

	public WidgetCO2IntensityList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WidgetCO2IntensityList(Context context) {
		super(context);
	}
	
	@Override
	public void changeIcons(int iconID) {
        ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        iconView.setImageResource(IHMain.listIcon(iconID, 0));
	}
	
	@Override
	public void changeIcons(Bitmap icon, int iconID) {
        // A bitmap is applied only when no built-in icon index is chosen (iconID 0).
        if (iconID == 0) {
            ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
            iconView.setImageBitmap(icon);
        }
	}
	
	@Override
    public void changeIcons(String iconPath) {
        ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);

        // A width of 0 makes Picasso scale the image to the row height while keeping its aspect
        // ratio.
        Picasso.with(getContext())
                .load(iconPath)
                .resize(0, computeHeight())
                .into(iconView);
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_CO2.list;
	}

    /**
     * Assigned in onFinishInflate; setupWidget and updateWidget both dereference it, so inflation
     * must come first.
     */
    TextSwitcher ts = null;

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new TextSwitcher.LayoutParams(TextSwitcher.LayoutParams.WRAP_CONTENT, TextSwitcher.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.co2_value);
        // The factory has to be installed before any text is set, because the switcher has no
        // children until it is.
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);

        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        // The trend arrow fades in and out the same way as the value text.
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        iconSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in));
        iconSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out));
    }
	
	@Override
	public void setupWidget() {
		DevCO2Intensity dev = (DevCO2Intensity) mDevice;
        TextView mLabel = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        // set label
        mLabel.setText(mDevice.getName());

        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // Hidden at first, because no previous reading has been compared yet.
        iconSwitcher.setVisibility(View.INVISIBLE);

        Double newValue = dev.getValue();
        // Text goes straight into the visible child, which skips the fade that
        // TextSwitcher.setText would play on the first display.
        if (newValue == null) {
            ((TextView) ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView) ts.getCurrentView()).setText(String.valueOf(newValue.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CO2_INTENSITY).getValue());
        }

        handleUnknownStatus();

	}
	
	@Override
	public void updateWidget() {
		DevCO2Intensity dev = (DevCO2Intensity) mDevice;

        Double newValue = dev.getValue();
        Double previousValue = dev.getPrevValue();

        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // If either reading is missing, the arrow keeps whatever state and visibility it already
        // had.
        if ((iconSwitcher != null) && (newValue != null) && (previousValue != null)) {
            ImageView icon_down = (ImageView) findViewById(ResourceIds.ViewIds.icon_down);

            // The switcher alternates between two arrows. It only flips when the shown arrow
            // disagrees with the direction. If they already agree, the arrow is only made visible.
            if ((iconSwitcher.getCurrentView() == icon_down) && (newValue > previousValue)) {
                // A ViewSwitcher holds two children, so showNext here and showPrevious below both
                // swap to the other arrow. For example, 410 then 415 while the down arrow shows
                // flips the arrow.
                iconSwitcher.setVisibility(View.VISIBLE);
                iconSwitcher.showNext();
            } else if ((iconSwitcher.getCurrentView() != icon_down) && (newValue < previousValue)) {
                iconSwitcher.setVisibility(View.VISIBLE);
                iconSwitcher.showPrevious();
            } else if (newValue.equals(previousValue)) {
                // An unchanged reading, such as 410 followed by 410, hides the arrow.
                iconSwitcher.setVisibility(View.INVISIBLE);
            } else {
                iconSwitcher.setVisibility(View.VISIBLE);
            }
        }

        if (newValue == null) {
            // Unlike in setupWidget, setText here fades the old text out and the new text in.
            ts.setText("N/A");
        } else {
            ts.setText(String.valueOf(newValue.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CO2_INTENSITY).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
	}
}
