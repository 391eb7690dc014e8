/*
 * List-row variant for a charge-stations map device. It only supplies openMapPage, which the
 * parent's button handler calls to start MapChargeStationsActivity with the device's "data"
 * parameter and default bottom-sheet icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.galnono.common.devices.DevMapChargeStations;
import com.galnono.common.map.MapChargeStationsActivity;

public class WidgetMapChargeStationsList extends WidgetMapList {

	private static final String TAG = "IH_WidgetMapChargeStationsList";
    /**
     * Hides WidgetMapList's field of the same name; code in the parent reads its own copy.
     */
    protected boolean valueToUse = false;    
    
	public WidgetMapChargeStationsList(Context context) {
		super(context);
	}
	
	public WidgetMapChargeStationsList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void openMapPage() {
		// A device of another type throws ClassCastException here, which the parent's click
		// handler catches and reports with a toast.
		DevMapChargeStations dev = (DevMapChargeStations)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapChargeStationsActivity.class);
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());

        getContext().startActivity(mapIntent);
	}

}
