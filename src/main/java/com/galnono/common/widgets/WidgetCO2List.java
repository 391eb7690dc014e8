/*
 * Shows a CO2 device as a list row with three parts: its name, the reading with its CO2 unit in a
 * text switcher, and an up or down arrow for the last change. Inflation installs the switcher's
 * view factory and fade animations. setupWidget writes the first value into the visible child
 * without a fade and hides the arrow. Each updateWidget call compares the device's current and
 * previous readings to choose or hide the arrow, then fades in the new value. The switcher field
 * set in onFinishInflate is shared by both methods.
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
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.Unit;

public class WidgetCO2List extends AWidgetSensor implements ViewSwitcher.ViewFactory {

	public WidgetCO2List(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WidgetCO2List(Context context) {
		super(context);
	}
	
	@Override
	public void changeIcons(int iconID) {
        ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        iconView.setImageResource(IHMain.listIcon(iconID, 0));
	}
	
	@Override
	public void changeIcons(Bitmap icon, int iconID) {
        // The bitmap replaces the icon only when no built-in icon index is selected, that is when
        // iconID is 0.
        if (iconID == 0) {
            ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
            iconView.setImageBitmap(icon);
        }
	}
	
	@Override
    public void changeIcons(String iconPath) {
        ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);

        // Passing 0 as the width lets Picasso fit the image to computeHeight() and keep its
        // proportions.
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
     * Set once the layout is inflated; a setup or update call before that would find it null.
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
        // Needs to run before the first setText, since the switcher only gains its children
        // through the factory.
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);

        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        // The arrow switcher uses the same fades as the value text.
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        iconSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in));
        iconSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out));
    }
	
	@Override
	public void setupWidget() {
		DevCO2 dev = (DevCO2) mDevice;

        TextView mLabel = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        // set label
        mLabel.setText(mDevice.getName());

        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // No earlier reading is known yet, so no trend arrow is shown.
        iconSwitcher.setVisibility(View.INVISIBLE);

        Double newValue = dev.getValue();
        // Writing into the current child directly shows the first value at once, with no fade-out
        // of an empty view.
        if (newValue == null) {
            ((TextView) ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView) ts.getCurrentView()).setText(String.valueOf(newValue.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CO2).getValue());
        }

        handleUnknownStatus();

	}
	
	@Override
	public void updateWidget() {
		DevCO2 dev = (DevCO2) mDevice;

        Double newValue = dev.getValue();
        Double previousValue = dev.getPrevValue();

        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // When either the current or the previous reading is null, the arrow is left untouched.
        if ((iconSwitcher != null) && (newValue != null) && (previousValue != null)) {
            ImageView icon_down = (ImageView) findViewById(ResourceIds.ViewIds.icon_down);

            // Rising while the down arrow is shown, or falling while it is not, flips the arrow. A
            // move in the direction already shown only makes the arrow visible.
            if ((iconSwitcher.getCurrentView() == icon_down) && (newValue > previousValue)) {
                iconSwitcher.setVisibility(View.VISIBLE);
                // With only two arrow children, showNext and showPrevious both land on the other
                // arrow. For example, 600 then 650 with the down arrow showing switches to the
                // other one.
                iconSwitcher.showNext();
            } else if ((iconSwitcher.getCurrentView() != icon_down) && (newValue < previousValue)) {
                iconSwitcher.setVisibility(View.VISIBLE);
                iconSwitcher.showPrevious();
            } else if (newValue.equals(previousValue)) {
                // Equal readings, for example 600 twice, hide the arrow.
                iconSwitcher.setVisibility(View.INVISIBLE);
            } else {
                iconSwitcher.setVisibility(View.VISIBLE);
            }
        }

        if (newValue == null) {
            ts.setText("N/A");
        } else {
            // intValue truncates, so 612.9 is shown as 612 followed by the CO2 unit text; going
            // through the switcher's setText plays the fade.
            ts.setText(String.valueOf(newValue.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CO2).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
	}
}
