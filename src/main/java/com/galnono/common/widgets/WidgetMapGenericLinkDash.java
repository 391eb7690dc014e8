/*
 * Gives a generic map device a dashboard tile labelled with the device name. Tapping it, through
 * the parent's handler, starts MapGenericActivity with the device's "data" parameter and default
 * bottom-sheet icon as extras. The label is applied during construction and again after the
 * parent's setupWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevMapGeneric;
import com.galnono.common.map.MapGenericActivity;

/**
 * Dashboard tile that opens MapGenericActivity for a DevMapGeneric device.
 */
public class WidgetMapGenericLinkDash extends WidgetMapLinkDash {
	private static final String TAG = "WidgetMapGenericLinkDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_map_generic_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_maplink_dash_desc;
    
	public WidgetMapGenericLinkDash(Context context) {
		// The two-argument constructor already calls setText, so this is a second call.
		this(context, null);
		setText();
	}

	public WidgetMapGenericLinkDash(Context context, AttributeSet attrs) {
		super(context, attrs);
        setText();
	}

    private void setText() {
    	TextView tv = (TextView)findViewById(ResourceIds.ViewIds.goto_text);
    	// Leaves the label untouched while no device is attached.
    	if (mDevice != null)
            tv.setText(((DevMapGeneric)mDevice).getName());
    }
    
    @Override
	public void openMapPage() {
		// If mDevice is not a DevMapGeneric the cast throws; WidgetMapLinkDash's tap handler
		// catches this, logs it and shows a toast.
		DevMapGeneric dev = (DevMapGeneric)mDevice;
        Context context = getContext();
        Intent mapIntent = new Intent(context, MapGenericActivity.class);
        mapIntent.putExtra("data", dev.getParam("data"));
        mapIntent.putExtra("icon", dev.getDefaultBottomSheetIcon());
        getContext().startActivity(mapIntent);
	}
	
    @Override
    public void setupWidget() {
    	super.setupWidget();
    	// Runs after the parent's setupWidget, so the device name replaces any "action-text"
    	// label.
    	setText();
    }
}
