/*
 * Dashboard tile for a charge-stations map device. It labels the tile with the device name, and
 * when the inherited tap handler fires it opens MapChargeStationsActivity with the device's "data"
 * parameter and default bottom-sheet icon as extras. The label is set during construction and
 * again after the parent's setupWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevMapChargeStations;
import com.galnono.common.map.MapChargeStationsActivity;

public class WidgetMapChargeStationsLinkDash extends WidgetMapLinkDash {
	private static final String TAG = "IH_WidgetMapChargeStationsLinkDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_map_charge_stations_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_maplink_dash_desc;
    
	public WidgetMapChargeStationsLinkDash(Context context) {
		// The two-argument constructor has already called setText, so this call repeats it.
		this(context, null);
		setText();
	}

	public WidgetMapChargeStationsLinkDash(Context context, AttributeSet attrs) {
		super(context, attrs);
        setText();
	}

    private void setText() {
    	TextView tv = (TextView)findViewById(ResourceIds.ViewIds.goto_text);
    	// Without a device the label keeps whatever the layout or the parent set.
    	if (mDevice != null)
            tv.setText(((DevMapChargeStations)mDevice).getName());
    }
    
    @Override
	public void openMapPage() {
		DevMapChargeStations dev = (DevMapChargeStations)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapChargeStationsActivity.class);
        // The activity receives the device's "data" parameter and default bottom-sheet icon under
        // these two extra keys.
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());

        getContext().startActivity(mapIntent);
	}
	
    @Override
    public void setupWidget() {
    	super.setupWidget();
    	// Runs after the parent's setupWidget, so a device name replaces any "action-text" label
    	// the parent applied.
    	setText();
    }
}
