/*
 * Dimmer variant built on WidgetSwitchDash2 that adds a stepped seek bar for the device's level.
 * setupWidget sets the bar's range and starting position from the device. Releasing the bar sends
 * the chosen level once, after any confirmation. updateWidget keeps the bar in line with the
 * device, and edit mode disables it.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class WidgetDimmerDash2 extends WidgetSwitchDash2 
{
	// Constants
	public static int WIDGET_LAYOUTRESOURCE    = ResourceIds.LayoutIds.widget_dimmer_dash_2;
	public static int WIDGET_DESCRIPTION       = ResourceIds.StringIds.widget_dimmer_dash2_desc;
	
    /**
     * Constructor
     * @param ctx
     * @param attrs
     */
    public WidgetDimmerDash2(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }  

    /**
     * The bar is disabled first, then the base class enters edit mode.
     */
    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        SeekBar sb = (SeekBar)findViewById(ResourceIds.ViewIds.dimbar);
        if (sb != null) {
            sb.setEnabled(false);
        }
        super.enterEditMode(touchListener);
    }

    @Override
    public boolean isActionWidget() { return true; }
    
    /**
     * Grab UI objects
     */
    @Override
    public void setupWidget() 
    {
        super.setupWidget();

        // The bar is configured only when not in demo mode and a device is present; the device
        // must implement IDimmableDevice or the cast below throws.
        if (! isDemoMode && mDevice != null) {

            // Dim bar
            final IDimmableDevice dev = (IDimmableDevice)mDevice;
            final SeekBar dimmer = (SeekBar) findViewById(ResourceIds.ViewIds.dimbar);
            // The max is 100 divided by the step value, truncated. A step of 10 gives 10
            // positions, and a level of 30 starts the bar at position 3.
            dimmer.setMax((int)(100.0 / dev.getStepValue()));
            int dimValue = 0;
            if (dev.getDimValue() != null)
                dimValue = (int)(dev.getDimValue() / dev.getStepValue());
            dimmer.setProgress(dimValue);
            dimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bSeek, int arg1, boolean bFromUser) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // Position times step gives the percent sent, so position 3 with a
                            // step of 10 sends 30.
                            dev.setDimValueFromUI((int) ((double) dimmer.getProgress() * dev.getStepValue()));
                            Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_dimmer, mDevice.getName(), dev.getDimValue()), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
        }

    }
    
    /**
     * Get fresh data
     */
    @Override
    public void updateWidget() 
    {
    	super.updateWidget();

        final SeekBar dimbar = (SeekBar) findViewById(ResourceIds.ViewIds.dimbar);
        if (dimbar != null) {
            // Demo mode or a missing device makes the bar non-clickable instead of moving it.
            if (! isDemoMode && mDevice != null) {
                if (validateDevice(mDevice))
                {
                    final IDimmableDevice dev = (IDimmableDevice)mDevice;
                    int pos = 0;
                    if (dev.getDimValue() != null)
                        pos = (int) ((double) dev.getDimValue() / dev.getStepValue());
                    dimbar.setProgress(pos);
			    }
            }
            else {
                dimbar.setClickable(false);
            }
        }
    }

	@Override
	public boolean validateDevice(IHDevice device) { return device instanceof IDimmableDevice; }
}
