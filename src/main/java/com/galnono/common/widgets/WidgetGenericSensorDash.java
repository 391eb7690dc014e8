/*
 * Shows a generic sensor's value, followed by its unit when one is set, in a dashboard tile, and
 * picks the tile icon from a custom image, a custom URL or the theme default. setupWidget fills
 * the value right after base setup, and updateWidget repeats the same formatting on each device
 * update.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/**
 * Dash widget to display a generic sensor value, with related unit.
 */
public class WidgetGenericSensorDash extends IHDashSensorWidget
{
    // Layout
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gensensor_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetGenericSensorDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Base setup runs first; the value is then filled at once rather than waiting for the
        // first update.
        updateWidget();
    }

    @Override
    public void changeIconDefault() {
        // Icon choice order: a custom image name resolved to a URI, then a custom icon URL, then
        // the theme's generic-sensor dash icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_GENERIC.dash);
        }
    }

    @Override
    public void updateWidget() {
        TextView val_gen = (TextView) findViewById(ResourceIds.ViewIds.val_gen);
        // A null device or one that is not DevGenericSensor leaves the text unchanged.
        if (mDevice != null && validateDevice(mDevice)) {
            DevGenericSensor sensor = (DevGenericSensor) mDevice;

            String value = sensor.getValue();
            if (value == null) {
                // A null value shows "N/A" and passes true to handleUnknownStatus; a value that is
                // present does not call it.
                val_gen.setText("N/A");
                handleUnknownStatus(true);
            } else {
                Unit unit = sensor.getUnit(Unit.DATA_TYPE_UNKNOWN);
                // Value and unit are joined with one space, so "21.5" with unit "°C" shows "21.5
                // °C"; a null or empty unit shows the value alone.
                if (unit.getValue() != null && !unit.getValue().equals("")) {
                    String s = value + " " + unit.getValue();
                    val_gen.setText(s);
                } else {
                    val_gen.setText(String.valueOf(value));
                }
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return (dev instanceof DevGenericSensor);
    }
}
