/*
 * Dashboard tile showing a hygrometry sensor's humidity as a whole number with its unit, or a
 * fixed demo value when no valid hygrometry device is attached. setupWidget runs the base setup
 * and then the same fill as updateWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetHygrometryDash extends IHDashSensorWidget {

	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_hygrometry_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;


	public WidgetHygrometryDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	
	@Override
	public void changeIconDefault() {
        // Icon priority: a custom icon name first, then a custom icon URL, and only then the
        // theme's default hygrometry dash icon.
        if (customDefaultIconImage() != null) {
            Uri urIcon = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(urIcon, 0);
        }
        else if (customDefaultIconUrl() != null) {
            Uri urIcon1 = Uri.parse(customDefaultIconUrl());
            changeIcons(urIcon1, 0);
        }
		else {
            int eIcon = mIHm.mCurIcons.DEV_HYGRO.dash;
			changeIcons(eIcon);
		}
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
		updateWidget();
	}
	
	@Override
	public void updateWidget()    {
		TextView tv = (TextView) findViewById(ResourceIds.ViewIds.val_hygro);
		if ( (this.mDevice != null) && validateDevice(this.mDevice) ) {	
			DevHygrometry mDev = (DevHygrometry) this.mDevice;
			Double percent = mDev.getValue();
			
	        if (percent != null) {
	        	// The value is truncated, not rounded, and the unit is appended without a space,
	        	// so 54.8 with unit % shows "54%".
	        	tv.setText(String.valueOf(percent.intValue()) + mDev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
			}
	        else {
	        	tv.setText("N/A");
	        }
		}
		else {
            // Demo value
            if (tv != null) {
				tv.setText("54%");
			}
		}
		updateUIElements();
	}
	
	/* Hygrometry validation */
	
	@Override
	public boolean validateDevice(IHDevice dev) {
		// Any device that is not a DevHygrometry fails validation, which sends updateWidget to the
		// demo branch.
		return (dev instanceof DevHygrometry);
	}
	
}
