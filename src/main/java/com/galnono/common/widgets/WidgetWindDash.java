/*
 * Shows a wind sensor on a dashboard card: the speed with one decimal and its unit, plus the
 * direction text when there is one. With no device it shows fixed demo values. The default icon
 * comes from a custom image name, then a custom URL, then the theme's wind icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetWindDash extends IHDashSensorWidget {
    public WidgetWindDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Fills in the values right after the base setup, so the card is not blank until the first
        // update.
        updateWidget();
    }

    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_wind_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_sensor_dash_desc;

    @Override
    public void updateWidget() {
        TextView rainWidget = (TextView) findViewById(R.ViewIds.val_speed);
        TextView periodWidget = (TextView) findViewById(R.ViewIds.val_direction);

        String text;
        Double value = 0.0;

        if (mDevice != null) {
            DevWind sdevice = (DevWind) mDevice;
            value = sdevice.getValue();
            String direction = sdevice.getDirection();
            // Example: 12.345 with unit "km/h" becomes "12.3 km/h"; the format uses the default
            // locale, so the decimal separator may be a comma. A null value shows "N/A".
            if (value != null)
                text = String.format("%.1f", value) + " " + sdevice.getUnit(Unit.DATA_TYPE_WIND).getValue();
            else
                text = "N/A";
            rainWidget.setText(text);

            // The direction view is hidden when the text is null or empty.
            if (direction != null && !direction.equals("")) {
                periodWidget.setText(direction);
                periodWidget.setVisibility(View.VISIBLE);
            } else {
                periodWidget.setVisibility(View.GONE);
            }
        } else if (rainWidget != null && periodWidget != null) {
            // Set up demo texts
            rainWidget.setText("5.2 km/h");
            periodWidget.setText("ESE");
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Accepts only wind devices, which updateWidget relies on for its cast.
        return dev instanceof DevWind;
    }

    protected boolean valueToUse = false;

    @Override
    public void changeIconDefault() {
        // A custom image name wins over a custom URL, and the theme icon is used only when neither
        // is set.
        if (customDefaultIconImage() != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(iconUri, 0);
        } else if (customDefaultIconUrl() != null) {
            Uri iconUri = Uri.parse(customDefaultIconUrl());
            changeIcons(iconUri, 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_WIND.dash);
        }
    }
}
