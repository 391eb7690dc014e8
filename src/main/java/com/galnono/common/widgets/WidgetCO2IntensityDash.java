/*
 * Dashboard widget that shows the carbon intensity of electricity. The value comes from the
 * DevCO2Intensity device as a whole number with its unit on the next line, shows "N/A" when there
 * is no reading, and shows a fixed sample when no device is set. The icon follows the same custom
 * image, then URL, then CO2 dashboard icon order as the other widgets.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevCO2Intensity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetCO2IntensityDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_co2_intensity_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_co2_intensity_dash_desc;

    protected boolean valueToUse=false;

    public WidgetCO2IntensityDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage()!= null) {
            // A custom image or URL is applied only to icon index 0.
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()),0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()),0);
        } else {
            this.changeIcons(this.mIHm.mCurIcons.DEV_CO2.dash);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Updates right after setup, so the value is shown immediately.
        updateWidget();
    }

    @Override
    public void updateWidget() {
        TextView tvValue = (TextView)this.findViewById(ResourceIds.ViewIds.val_co2_intensity);

        if (this.mDevice != null) {
            DevCO2Intensity sw = (DevCO2Intensity)this.mDevice;
            Double val = sw.getValue();
            if (val != null) {
                // intValue truncates, and a newline puts the unit under the number; 52.9 shows as
                // "52", then the unit text on the line below.
                tvValue.setText(val.intValue() + "\n" + sw.getUnit(Unit.DATA_TYPE_CO2_INTENSITY).getValue());
            } else {
                tvValue.setText("N/A");
            }
        } else {
            // The view is checked for null only when there is no device; with a device, the layout
            // must contain val_co2_intensity.
            if (tvValue != null)
                tvValue.setText("52 gCO2eq/kWh");
        }
        // Shared UI refresh from the base class, done whichever branch ran.
        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only DevCO2Intensity devices are accepted, and null is rejected.
        return device instanceof DevCO2Intensity;
    }
}
