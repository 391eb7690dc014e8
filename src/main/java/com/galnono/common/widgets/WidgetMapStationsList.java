/*
 * List row for a stations map device. Its openMapPage starts MapStationsActivity with the device's
 * "data" parameter, default bottom-sheet icon and station type; the parent's button handler calls
 * it and catches any failure.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.galnono.common.devices.DevMapStations;
import com.galnono.common.map.MapStationsActivity;

public class WidgetMapStationsList extends WidgetMapList {

	private static final String TAG = "IH_WidgetMapStationsList";
    /**
     * Hides the parent's valueToUse instead of sharing it.
     */
    protected boolean valueToUse = false;    
    
	public WidgetMapStationsList(Context context) {
		super(context);
	}
	
	public WidgetMapStationsList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void openMapPage() {
		DevMapStations dev = (DevMapStations)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapStationsActivity.class);
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());
        // The station type travels with the other extras, as it does in the dashboard version of
        // this tile.
        mapIntent.putExtra("stationType", dev.getStationType());
        getContext().startActivity(mapIntent);
	}

}
