/*
 * Dimmer widget on WidgetSwitchDash2 that shows the device's level as percent text, with no seek
 * bar.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class WidgetDimmerDash3 extends WidgetSwitchDash2
{
	// Constants
	public static int WIDGET_LAYOUTRESOURCE    = ResourceIds.LayoutIds.widget_dimmer_dash_3;
	public static int WIDGET_DESCRIPTION       = ResourceIds.StringIds.widget_dimmer_dash3_desc;
	
    /**
     * Constructor
     * @param ctx
     * @param attrs
     */
    public WidgetDimmerDash3(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }  

    /**
     * Returns false, unlike the seek-bar dimmer widgets.
     */
    @Override
    public boolean isActionWidget() { return false; }
    
    /**
     * Grab UI objects
     */
    @Override
    public void setupWidget() 
    {
        super.setupWidget();


    }
    
    /**
     * Get fresh data
     */
    @Override
    public void updateWidget() 
    {
    	super.updateWidget();

        final TextView txtDimmer = (TextView) findViewById(ResourceIds.ViewIds.val_dimmer);

        // The text stays unchanged in demo mode, without a device, when the layout has no
        // val_dimmer view, or when the level is null. The level is cast to int before "%" is
        // added, so any fractional part is dropped.
        if (! isDemoMode && mDevice != null && txtDimmer != null) {
            final IDimmableDevice dev = (IDimmableDevice)mDevice;
            if (dev.getDimValue() != null)
                txtDimmer.setText((int)((double) dev.getDimValue()) + "%");
        }
    }

    /**
     * Accepts only devices implementing IDimmableDevice, the type that the cast above relies on.
     */
    @Override
    public boolean validateDevice(IHDevice device) { return device instanceof IDimmableDevice; }
}
