/*
 * List row for a generic map device. It only supplies openMapPage, which the parent's button
 * handler calls to start MapGenericActivity with the device's "data" parameter and default
 * bottom-sheet icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.galnono.common.devices.DevMapGeneric;
import com.galnono.common.map.MapGenericActivity;

public class WidgetMapGenericList extends WidgetMapList {

	private static final String TAG = "WidgetMapGenericList";
    /**
     * Hides the parent's valueToUse; WidgetMapList's code reads its own field.
     */
    protected boolean valueToUse = false;    
    
	public WidgetMapGenericList(Context context) {
		super(context);
	}
	
	public WidgetMapGenericList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void openMapPage() {
		// A wrong device type fails at this cast, and the parent's click handler turns that
		// failure into a toast.
		DevMapGeneric dev = (DevMapGeneric)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapGenericActivity.class);
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());
        getContext().startActivity(mapIntent);
	}

}
