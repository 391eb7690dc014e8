/*
 * List row for a parking map device. It only supplies openMapPage, which WidgetMapList's button
 * handler calls to start MapParkingActivity with the device's "data" parameter and default
 * bottom-sheet icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.galnono.common.devices.DevMapParking;
import com.galnono.common.map.MapParkingActivity;

public class WidgetMapParkingList extends WidgetMapList {

	private static final String TAG = "IH_WidgetMapParkingList";
    /**
     * Hides WidgetMapList's field of the same name; the parent's code does not see this copy.
     */
    protected boolean valueToUse = false;    
    
	public WidgetMapParkingList(Context context) {
		super(context);
	}
	
	public WidgetMapParkingList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void openMapPage() {
		// A non-parking device throws at this cast, and the parent's click handler catches it and
		// shows a toast.
		DevMapParking dev = (DevMapParking)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapParkingActivity.class);
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());

        getContext().startActivity(mapIntent);
	}

}
