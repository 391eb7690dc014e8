/*
 * Shows the value of a generic data device as text in a dashboard tile, filling it once at setup
 * and again on each update.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevGenericData;
import com.galnono.common.devices.IHDevice;

/**
 * Dash widget to display a simple generic data value.
 */
public class WidgetGenericDataDash extends IHDashDataWidget
{
    // Layout
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gendata_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_bike_station_dash_desc;


    protected boolean valueToUse = false;

    public WidgetGenericDataDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Calling updateWidget right after base setup makes the value appear without waiting for
        // the first device update.
        updateWidget();
    }

    @Override
    public void updateWidget() {
        TextView val_gen = (TextView) findViewById(ResourceIds.ViewIds.val_gen);
        // A null device or one that is not DevGenericData leaves the text unchanged.
        if (mDevice != null && validateDevice(mDevice)) {
            DevGenericData sensor = (DevGenericData) mDevice;

            String value = sensor.getValue();
            if (value == null) {
                // A null value shows "N/A" and passes true to handleUnknownStatus; a non-null
                // value is written without calling it.
                val_gen.setText("N/A");
                handleUnknownStatus(true);
            } else {
                val_gen.setText(String.valueOf(value));
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return (dev instanceof DevGenericData);
    }
}
