/*
 * Dashboard sensor tile that shows a luminosity reading as a whole number with its unit. With no
 * device assigned it shows a fixed sample value. setupWidget just renders once through
 * updateWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetLuminosityDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_luminosity_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetLuminosityDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
        // Uses the custom image, then the custom URL, then the theme's luminosity icon. Only state
        // 0 is set.
        if (customDefaultIconImage() != null) {
            changeIcons(AppLog.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_LUM.dash);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }

    @Override
    public void updateWidget() {

        TextView tv_lum = (TextView) findViewById(R.ViewIds.val_lum);

        if (mDevice != null) {
            DevLuminosity dev = (DevLuminosity) mDevice;
            Double curValue = dev.getValue();
            if (curValue != null) {
                // intValue truncates: a reading of 541.9 whose unit value is lux shows "541 lux".
                // A null reading shows N/A.
                tv_lum.setText("" + curValue.intValue() + " " + dev.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
            } else {
                tv_lum.setText("N/A");
            }
        } else {
            // No device assigned: show a sample value
            if (tv_lum != null) tv_lum.setText("541 lux");
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevLuminosity);
    }
}
