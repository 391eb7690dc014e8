/*
 * Dashboard tile that shows one temperature reading from a DevTemperature device, or a fixed
 * sample text when no device is bound, which happens only in design view. setupWidget runs the
 * base setup and then fills the value. changeIconDefault picks the icon in order of precedence: a
 * custom image name, then a custom URL, then the theme's default dash temperature icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/** Concrete Temperature dash Widget implementation.
 */

public class WidgetTemperatureDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_temperature_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetTemperatureDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void changeIconDefault() {
        // The image name is turned into a resource URI and takes priority over a custom URL.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_TEMP.dash);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();

    }

    @Override
    public void updateWidget() {
        TextView tempTextView = (TextView) this.findViewById(ViewIds.val_temp);

        Double d = 1250.0;

        // mDevice is null only when the widget is in design mode
        if (mDevice != null) {
            // A device of any other type leaves the text as it was, but updateUIElements below
            // still runs.
            if (validateDevice(mDevice)) {
                // Temp. display text
                DevTemperature dev = (DevTemperature) mDevice;
                Double temp = dev.getValue();
                // Null shows N/A; otherwise one decimal plus the unit, so 19.04 shows 19.0 before
                // the unit.
                if (temp == null)
                    tempTextView.setText("N/A");
                else
                    tempTextView.setText(String.format("%.1f", temp) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
            }
        } else {
            // design view
            if (tempTextView != null)
                tempTextView.setText("19.2°C");
        }
        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Only DevTemperature devices, including subclasses, are accepted.
        return (dev instanceof DevTemperature);
    }
}
