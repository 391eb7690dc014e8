/*
 * Shows an electricity device's current power in a list row, with a trend icon that flips between
 * two views as power rises or falls. onFinishInflate must run first: it finds the value
 * TextSwitcher, makes this class its view factory and gives both switchers fade animations.
 * setupWidget sets the title, hides the trend icon and delegates to updateWidget. updateWidget
 * compares current and previous power to pick the icon, then pushes the rounded-down value and
 * unit through the switcher. The changeIcons overloads all load into the same device_icon view.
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
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds.ViewIds;

public class WidgetElectricityList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Assigned only in onFinishInflate, so it is null until inflation finishes; setupWidget and
     * updateWidget dereference it without a check.
     */
    TextSwitcher valueSwitcher = null;

    public WidgetElectricityList(Context context) {
        super(context);
    }

    public WidgetElectricityList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View makeView() {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return tv;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        valueSwitcher = (TextSwitcher) findViewById(ViewIds.elec_value);
        // The factory must be set before any setText call, because the switcher needs its
        // generated children to swap between.
        valueSwitcher.setFactory(this);
        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation outAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        valueSwitcher.setInAnimation(inAnimation);
        valueSwitcher.setOutAnimation(outAnimation);

        // The trend switcher gets the same fade pair, so showNext and showPrevious in updateWidget
        // cross-fade the two icons.
        ViewSwitcher upDownSwitcher = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
        upDownSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        upDownSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    @Override
    public void setupWidget() {
        DevElectricity dev = (DevElectricity) mDevice;
        TextView title = (TextView) findViewById(ViewIds.device_name);
        title.setText(mDevice.getName());

        Double curVal = dev.getCurPower();
        ViewSwitcher upDownSwitcher = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
        // Starts hidden; it is shown only when updateWidget finds a rise or fall between two
        // non-null readings.
        upDownSwitcher.setVisibility(View.INVISIBLE);

        updateWidget();

        // updateWidget has already animated the text in; this writes the same text straight into
        // the child now showing.
        if (curVal == null) {
            ((TextView) valueSwitcher.getCurrentView()).setText("N/A");
        } else {
            ((TextView) valueSwitcher.getCurrentView()).setText(String.valueOf(curVal.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue());
        }

        this.handleUnknownStatus();
    }

    @Override
    public void updateWidget() {
        DevElectricity dev = (DevElectricity) mDevice;
        Double curVal = dev.getCurPower();
        Double prevVal = dev.getPrevPower();

        ViewSwitcher upDownSwitcher = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
        // If the switcher is absent or either reading is null, the trend icon keeps whatever state
        // it already had.
        if (upDownSwitcher != null && curVal != null && prevVal != null) {
            // The icon_down view counts as the first child. Example: current 120, previous 100,
            // first child showing, so showNext reveals the other child; current 80, previous 100,
            // other child showing, so showPrevious returns to icon_down.
            ImageView upIcon = (ImageView) findViewById(ViewIds.icon_down);
            if (upDownSwitcher.getCurrentView() == upIcon && curVal > prevVal) {
                upDownSwitcher.setVisibility(View.VISIBLE);
                upDownSwitcher.showNext();
            } else if (upDownSwitcher.getCurrentView() != upIcon && curVal < prevVal) {
                upDownSwitcher.setVisibility(View.VISIBLE);
                upDownSwitcher.showPrevious();
            } else if (curVal.doubleValue() == prevVal.doubleValue()) {
                upDownSwitcher.setVisibility(View.INVISIBLE);
            } else {
                upDownSwitcher.setVisibility(View.VISIBLE);
            }
        }

        if (curVal == null) {
            // setText on the switcher swaps children with the fade animations, unlike the direct
            // write in setupWidget.
            valueSwitcher.setText("N/A");
        } else {
            valueSwitcher.setText(String.valueOf(curVal.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue());
        }

        this.updateUIElements();

        this.handleUnknownStatus();
    }

    @Override
    protected int getDefaultIconIdx() {
        // Uses the list variant of the electricity icon from the current icon set.
        return this.mIHm.mCurIcons.DEV_ELEC.list;
    }

    @Override
    public void changeIcons(int iconIdx) {
        ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
        iv.setImageResource(IHMain.listIcon(iconIdx, 0));
    }

    @Override
    public void changeIcons(Bitmap bmp, int iconIdx) {
        // Only slot 0 maps to this row's single icon view; bitmaps for any other index are
        // ignored.
        if (iconIdx == 0) {
            ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
            iv.setImageBitmap(bmp);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
        // In Picasso, a width of 0 with a set height scales the image to computeHeight() and keeps
        // its aspect ratio.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(iv);
    }

}
