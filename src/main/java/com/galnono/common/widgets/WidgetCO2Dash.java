/*
 * Dashboard widget that shows a CO2 reading. The value text comes from the DevCO2 device as a
 * whole number followed by its unit, shows "N/A" when there is no reading, and shows a fixed
 * sample when no device is set. The icon follows the same custom image, then URL, then default
 * order as the other widgets.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetCO2Dash extends IHDashSensorWidget {
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_co2_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;

	protected boolean valueToUse=false;
	
	public WidgetCO2Dash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void changeIconDefault() {
    	if (customDefaultIconImage()!= null) {
    		this.changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()),0);
    	} else if (customDefaultIconUrl() != null) {
    		changeIcons(Uri.parse(customDefaultIconUrl()),0);			
		} else {
        	this.changeIcons(this.mIHm.mCurIcons.DEV_CO2.dash);
		}
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
		// Updates right after setup, so the value is shown without waiting for the first device
		// change.
		updateWidget();
	}
	
	@Override
	public void updateWidget() {
		TextView tvValue = (TextView)this.findViewById(ResourceIds.ViewIds.val_co2);
		Double val = Double.valueOf(1250);

		if (this.mDevice != null) {
			DevCO2 sw = (DevCO2)this.mDevice;
			val = sw.getValue();
            if (val != null) {
                // intValue truncates, so a reading of 812.7 shows as "812" followed by a space and
                // the unit text.
                tvValue.setText(val.intValue()+" "+sw.getUnit(Unit.DATA_TYPE_CO2).getValue());
            } else {
                tvValue.setText("N/A");
		    }
		} else {
			// Only this branch checks for a missing value view; with a device, the layout must
			// contain val_co2.
			if (tvValue != null)
				tvValue.setText("482 ppm");
		}
        // Shared UI refresh from the base class, done on every path.
        updateUIElements();
	}

    @Override
    public boolean validateDevice(IHDevice device) {
        // Rejects null and any other device type.
        return device instanceof DevCO2;
    }
}
