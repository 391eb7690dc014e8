/*
 * Labels the tile with the device name and applies that label again after the parent's
 * setupWidget. Unlike the other map tiles, the intent to MapStationsActivity also carries the
 * device's station type, along with its "data" parameter and default bottom-sheet icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevMapStations;
import com.galnono.common.map.MapStationsActivity;

/**
 * Dashboard tile for a DevMapStations device. Its tap opens MapStationsActivity.
 */
public class WidgetMapStationsLinkDash extends WidgetMapLinkDash {
	private static final String TAG = "IH_WidgetMapStationsDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_map_stations_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_maplink_dash_desc;
    
	public WidgetMapStationsLinkDash(Context context) {
		// The two-argument constructor has already run setText; this is a second call.
		this(context, null);
		setText();
	}

	public WidgetMapStationsLinkDash(Context context, AttributeSet attrs) {
		super(context, attrs);
        setText();
	}

    private void setText() {
    	TextView tv = (TextView)findViewById(ResourceIds.ViewIds.goto_text);
    	// No label change until a device is attached.
    	if (mDevice != null)
            tv.setText(((DevMapStations)mDevice).getName());
    }
    
    @Override
	public void openMapPage() {
		DevMapStations dev = (DevMapStations)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapStationsActivity.class);
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());
        // The stations screens are the only ones here that pass a station type, so the activity
        // can tell which kind of station to show.
        mapIntent.putExtra("stationType", dev.getStationType());
        getContext().startActivity(mapIntent);
	}
	
    @Override
    public void setupWidget() {
    	super.setupWidget();
    	// Runs after the parent's setup, so the device name replaces any "action-text" label.
    	setText();
    }
}
