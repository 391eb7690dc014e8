/*
 * Shows a weight tracker in a list row: the device name, an icon, and the current weight with its
 * goal in a TextSwitcher that fades between texts. onFinishInflate makes this class the switcher's
 * view factory and sets its fade animations. setupWidget then fills the first text directly, and
 * updateWidget later swaps the text through the switcher's animation. The icon methods set the row
 * icon from a resource index, a bitmap or a URL.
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
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.Unit;

/**
 * List widget for weight tracker devices.
 */
public class WidgetTrackerWeightList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Set in onFinishInflate; stays null if the layout has no weight_value view.
     */
    TextSwitcher ts = null;

    public WidgetTrackerWeightList(Context context) {
        super(context);
    }

    public WidgetTrackerWeightList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        DevTrackerWeight device = (DevTrackerWeight)mDevice;
        ((TextView) findViewById(ViewIds.device_name)).setText(mDevice.getName());

        Double value = device.getValue();
        Double goalValue = device.getGoalValue();

        String valueString = (value != null) ? String.format("%.1f", value) : "N/A";
        // The goal part appears only when a value exists, so a missing value reads N/A with no
        // goal; for value 72.35 and goal 70 the text is 72.4/70.0, then a space and the unit, with
        // the default locale's decimal separator.
        String goalString = (value != null && goalValue != null) ? "/" + String.format("%.1f", goalValue) : "";

        // Writing the current child directly sets the first text without playing the fade
        // animation.
        TextView tvValue = (TextView) ts.getCurrentView();
        tvValue.setText(valueString + goalString + " " + device.getUnit(Unit.DATA_TYPE_WEIGHT).getValue());

        handleUnknownStatus();
    }

    @Override
    public void changeIcons(int idIconFor) {
        ((ImageView) findViewById(ViewIds.device_icon)).setImageResource(IHMain.listIcon(idIconFor, 0));
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_SCALE.list;
    }

    @Override
    public void updateWidget() {
        DevTrackerWeight device = (DevTrackerWeight)mDevice;

        Double value = device.getValue();
        Double goalValue = device.getGoalValue();

        String valueString = (value != null) ? String.format("%.1f", value) : "N/A";
        String goalString = (value != null && goalValue != null) ? "/" + String.format("%.1f", goalValue) : "";

        // setText writes the text into the hidden child and switches to it, so each update fades
        // the old text out and the new one in.
        ts.setText(valueString + goalString + " " + device.getUnit(Unit.DATA_TYPE_WEIGHT).getValue());

        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        // The switcher calls this when its factory is set, to build its two children, so both
        // texts share this layout and style.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new TextSwitcher.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        // Text switcher showing the weight value
        ts = (TextSwitcher) findViewById(ViewIds.weight_value);
        if (ts != null) {
            // The factory must be set before any text is written, because the switcher's children
            // are created from it.
            ts.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            ts.setInAnimation(in);
            ts.setOutAnimation(out);
        }
    }

    @Override
    public void changeIcons(Bitmap bmp, int idIconFor) {
        // Only icon slot 0 is shown in this row; other slots are ignored.
        if (idIconFor == 0) {
            ((ImageView) findViewById(ViewIds.device_icon)).setImageBitmap(bmp);
        }
    }

    @Override
    public void changeIcons(String customIconUrl) {
        ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
        // A target width of 0 lets Picasso keep the aspect ratio while scaling the image to the
        // row height.
        Picasso.with(getContext()).load(customIconUrl).resize(0, computeHeight()).into(iv);
    }
}
