/*
 * Dashboard widget for bike stations built on the generic station dashboard widget. It picks its
 * default icon from a custom image name, then a custom URL, and otherwise the bike station icon,
 * and it accepts only DevBikeStation devices.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevBikeStation;
import com.galnono.common.devices.IHDevice;

public class WidgetBikeStationDash extends WidgetStationDash {	
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_bike_station_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_bike_station_dash_desc;

    protected boolean valueToUse=false;

    public WidgetBikeStationDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
    	// A custom image takes precedence over a custom URL, and either one sets only icon index
    	// 0.
    	if (customDefaultIconImage()!= null) {
    		this.changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()),0);
    	} else if (customDefaultIconUrl() != null) {
    		changeIcons(Uri.parse(customDefaultIconUrl()),0);			
		} else {
	        this.changeIcons(mIHm.mCurIcons.DEV_BIKE_STATION.dash);
		}

    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // instanceof is false for null, so a missing device is rejected.
        return device instanceof DevBikeStation;
    }
}
