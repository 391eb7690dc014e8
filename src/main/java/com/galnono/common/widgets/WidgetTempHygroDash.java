/*
 * Dashboard widget for combined temperature and humidity sensors that shows both readings, each
 * beside its own theme icon. Icon customization is turned off and the icon-change hooks do
 * nothing, so the two icons set in setupWidget stay in place. setupWidget then calls updateWidget
 * to show the first readings.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetTempHygroDash extends IHDashSensorWidget {
	
	/**
	 * Dashboard widget that represents a compact view of temperature/humidity sensors.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_temphygro_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;
	
	public WidgetTempHygroDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean validateDevice(IHDevice device) {
		return (device instanceof DevTempHygro);
	}

	/**
	 * Both icons come from the theme's temperature and humidity entries in setupWidget, so
	 * customization is switched off.
	 */
	@Override
	public boolean isIconCustomizable() {
		return false;
	}

	@Override
	public void changeIcons(int resourceId) {
		// Dummy
	}
	
	@Override
	public void changeIcons(Uri uri, int valueIdx) {
		// Dummy
	}

	@Override
	public void changeIconDefault() {
		// Dummy - we use 2 icons
	}

	@Override
	public void setupWidget() {
		super.setupWidget();

		ImageView tempIconToChange = (ImageView)findViewById(ResourceIds.ViewIds.sensor_icon);
		ImageView hygroIconToChange = (ImageView)findViewById(ResourceIds.ViewIds.sensor_icon2);
		if (tempIconToChange != null && hygroIconToChange != null) {
			// Index 0 of each theme dashboard icon is used for both views.
			tempIconToChange.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_TEMP.dash, 0));
			hygroIconToChange.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_HYGRO.dash, 0));
		}
		
		updateWidget();
	}
	
	protected boolean valueToUse = false;
	
	@Override
	public void updateWidget() {
		TextView tempValue = (TextView)findViewById(ResourceIds.ViewIds.val_temp);
		TextView hygroValue = (TextView)findViewById(ResourceIds.ViewIds.val_hygro);
		Double devTempValue = 0.;
		Double devHygroValue = 0.;
		
		if (mDevice != null) {
			DevTempHygro curDev = (DevTempHygro)mDevice;
			devTempValue = curDev.getTempValue();
			devHygroValue = curDev.getHygroValue();
		
			// The temperature uses one decimal in the default locale; for example, 21.46 gives
			// "21.5" followed by the temperature unit value.
			if (devTempValue != null) 
				tempValue.setText(String.format("%.1f", devTempValue) + curDev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
			else tempValue.setText("N/A");
            View hygroContainer= findViewById(ResourceIds.ViewIds.container_hygro);
			// The humidity block is hidden when the value is null or exactly 0.0. Otherwise
			// intValue() truncates, so 54.9 is shown as 54 followed by the humidity unit value.
			if (devHygroValue != null && devHygroValue != 0.0 && hygroContainer != null) {
				hygroValue.setText(String.valueOf(devHygroValue.intValue()) + curDev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
                hygroContainer.setVisibility(VISIBLE);
            } else {
                hygroContainer.setVisibility(GONE);
            }
		} else if (tempValue != null) {
			// Without a device, both views get fixed texts and the humidity container's visibility
			// is left as it is.
			tempValue.setText("19.2°C");
			hygroValue.setText("54%");
		}
		
		// This runs in every branch, including when no device is bound.
		updateUIElements();
	}
}
