/*
 * Shows a generic sensor as a list row: its name and a value with unit in a TextSwitcher that
 * fades between readings, plus an icon set from a resource, a bitmap or a remote image loaded with
 * Picasso. onFinishInflate must run before setupWidget or updateWidget because both use the
 * switcher it configures. setupWidget writes the first text straight into the visible view, while
 * updateWidget animates to each new reading; both call handleUnknownStatus afterward.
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
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.Unit;

public class WidgetGenericSensorList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Null until onFinishInflate finds the sensor_value view.
     */
    TextSwitcher valueSwitcher = null;

    public WidgetGenericSensorList(Context context) {
        super(context);
    }

    public WidgetGenericSensorList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int idRes) {
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // The resource index is turned into a list-sized icon by IHMain.listIcon before being
        // shown.
        img.setImageResource(IHMain.listIcon(idRes, 0));
    }

    @Override
    public void changeIcons(Bitmap bitmap, int idRes) {
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // The bitmap is used only when idRes is 0; a non-zero id leaves the icon as it was.
        if (idRes == 0) {
            img.setImageBitmap(bitmap);
        }
    }
 
    @Override
    public void changeIcons(String remoteImage) {
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // A target width of 0 lets Picasso keep the image's aspect ratio while fitting it to
        // computeHeight.
        Picasso.with(getContext())
                .load(remoteImage)
                .resize(0, computeHeight())
                .into(img);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GENERIC.list;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        valueSwitcher = (TextSwitcher) findViewById(ResourceIds.ViewIds.sensor_value);
        // The factory must be in place before any text is set, since the switcher creates both of
        // its TextViews through makeView.
        valueSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
        valueSwitcher.setInAnimation(in);
        valueSwitcher.setOutAnimation(out);
    }

    @Override
    public void setupWidget() {
        // mDevice is expected to be a DevGenericSensor; the cast has no type check.
        DevGenericSensor sensor = (DevGenericSensor) mDevice;

        TextView txtMain = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        txtMain.setText(mDevice.getName());

        String value = sensor.getValue();
        // Text goes into the current view directly, so the first value appears without a fade.
        if (value == null) {
            ((TextView) valueSwitcher.getCurrentView()).setText("N/A");
        } else {
            Unit unit = sensor.getUnit(Unit.DATA_TYPE_UNKNOWN);
            // A non-empty unit is added after one space, e.g. "55" and "%" give "55 %"; otherwise
            // only the value is shown.
            if (unit.getValue() != null && !unit.getValue().equals("")) {
                ((TextView) valueSwitcher.getCurrentView()).setText(value + " " + unit.getValue());
            } else {
                ((TextView) valueSwitcher.getCurrentView()).setText(String.valueOf(value));
            }
        }

        handleUnknownStatus();
    }

    @Override
    public void updateWidget() {
        DevGenericSensor sensor = (DevGenericSensor) mDevice;
        String value     = sensor.getValue();
        // A null reading animates to "N/A".
        if (value == null) {
            valueSwitcher.setText("N/A");
        } else {
            Unit unit = sensor.getUnit(Unit.DATA_TYPE_UNKNOWN);
            if (unit.getValue() != null && !unit.getValue().equals("")) {
                // setText swaps the switcher to its hidden view, so each new reading fades in over
                // the previous one.
                valueSwitcher.setText(value + " " + unit.getValue());
            } else {
                valueSwitcher.setText(String.valueOf(value));
            }
        }

        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        // Each child is a medium-style TextView, centered vertically, that wraps its width and
        // fills the switcher's height.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new TextSwitcher.LayoutParams(
                TextSwitcher.LayoutParams.WRAP_CONTENT,
                TextSwitcher.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }
}
