/*
 * Dashboard widget for tank devices that shows the current level with one decimal and the volume
 * unit, in red while the device reports a tank warning. setupWidget runs the parent setup and then
 * one refresh; later refreshes go through updateWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetTankDash extends IHDashSensorWidget {
	
	public static final String TAG = "IH_WidgetTankDash";

	/**
	 * Dashboard widget that represents a compact view of sensors.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_tank_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;
	protected boolean valueToUse = false;
	
	public WidgetTankDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean validateDevice(IHDevice device) {
		return (device instanceof DevTank);
	}

	/**
	 * Override so that by default the widget uses its icon instead of the icon selected for the theme.
	 * Still use custom icon if one is set.
	 */
	@Override
	public void changeIconDefault() {
        // The order of choice is a custom icon name, then a custom icon URL, then the theme's fuel
        // dashboard icon. Both custom branches use value index 0.
        if (customDefaultIconImage() != null)
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        else if (customDefaultIconUrl() != null)
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		else changeIcons(mIHm.mCurIcons.DEV_FUEL.dash);
	}

	@Override
	public void setupWidget() {
		super.setupWidget();
		updateWidget();
	}
	
	@Override
	public void updateWidget() {
		TextView tankValue = (TextView)findViewById(ResourceIds.ViewIds.val_tank);
		
		if (mDevice != null) {
			if (validateDevice(mDevice)) {
				DevTank device = (DevTank)mDevice;
				Double curValue = device.getValue();
				
				if (curValue != null) {
					// String.format uses the default locale. With a unit value of L, 12.34 reads
					// "12.3L", or "12,3L" where the comma is the decimal separator.
					tankValue.setText(String.format("%.1f", curValue) + device.getUnit(Unit.DATA_TYPE_VOLUME).getValue());
					
					// The theme text colour is set again on each refresh, so the red warning
					// colour clears once the warning ends.
					int color = mIHm.mCurTheme.getTextColor();
					if (device.isTankWarning()) color = getResources().getColor(ResourceIds.ColorIds.red);
					tankValue.setTextColor(color);
				} else tankValue.setText("N/A");
			}
		} else if (tankValue != null) {
			tankValue.setText("19.2°C");
		}
		
		// For a bound device of another type the value view is left as it is, but the shared UI
		// refresh still runs.
		updateUIElements();
	}
}
