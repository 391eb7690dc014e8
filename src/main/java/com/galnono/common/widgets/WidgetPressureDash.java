/*
 * Dashboard tile that prints a pressure sensor's reading with its unit. setupWidget runs the
 * parent setup and then updateWidget, which rewrites the value text on every update. Icons follow
 * the same order as the other dash tiles: custom image, then custom URL, then the theme's pressure
 * icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

/**
 * Widget for a sensor for Dashboard
 */
public class WidgetPressureDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_pressure_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;

    protected boolean valueToUse = false;
    
    public WidgetPressureDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void changeIconDefault() {
        if(customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_PRESSURE.dash);
        }
    }

    @Override
    public void setupWidget()  {
        super.setupWidget();
        updateWidget();
    }

    @Override
    public void updateWidget() {
        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.val_pressure);
        
        if(mDevice != null) {
            DevPressure dev = (DevPressure) mDevice;
            Double pressureVal = dev.getValue();
            if(pressureVal != null) {
                // intValue drops the fraction, so 1013.7 is shown as 1013 followed by the value of
                // the device's pressure unit; a null reading shows N/A.
                tv.setText(pressureVal.intValue() + " " + dev.getUnit(Unit.DATA_TYPE_PRESSURE).getValue());
            }
            else {
                tv.setText("N/A");
            }
        } else if (tv != null) {
            // With no device bound, the tile shows the fixed text 1250 mbar.
            tv.setText("1250 " + "mbar");
        }

        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevPressure;
    }
}
