/*
 * Shows a thermostat's mode and set-point and lets the user change both. The plus and minus
 * buttons move set-point 0 by one step through updateSetPoint. The mode button opens the base
 * class's list selection, filled with the device's available modes. The chosen id comes back
 * through onSubListSelection, which applies the matching mode. updateView writes the mode name and
 * the current set-point with its temperature unit.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;
import android.util.Log;

import com.galnono.common.CustomAction;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

import java.util.ArrayList;

public class DetailsThermostat extends IHSmartDetailsView
{

    /**
	 * Debug tag.
	 */
	private static final String TAG = "IH_DetailsThermostat";
	
	public DetailsThermostat(IHDevice device, IHListControl parent)
	{
		super(device, parent);
	}
	
	@Override
	public int getLayoutId()
	{
		return LayoutIds.smartwatch2_details_thermostat;
	}

    @Override
    public void startView()
    {
        super.startView();
        Bundle[] layoutData = new Bundle[1];
        Bundle b0 = new Bundle();
        b0.putInt("layout_reference", ViewIds.title);
        b0.putString("text_from extension", mDevice.getName());
        layoutData[0] = b0;
        mExtension.ihShowLayout(this.getLayoutId(), layoutData);

        updateView();
    }

    /**
     * Increase/Decrease a setpoint.
     * @param setpointType Setpoint index.
     * @param plus True for increase, false for decrease.
     */
    private void updateSetPoint(int setpointType, boolean plus)
    {
    	// Set-point updating.
    	DevThermostat devTherm = (DevThermostat) mDevice;
    	if (devTherm != null)
    	{
	        Double curSetPoint = devTherm.getSetPoint(setpointType);
	        Double step = devTherm.getStep();
	        // With no current set-point or no step the tap changes nothing, though the caller
	        // still vibrates and tracks it.
	        if (curSetPoint != null && step != null)
	        {
	       		// The result is snapped to a multiple of step. Example with step 0.5: from 20.3,
	       		// plus gives ceil(41.6) = 42, times 0.5 = 21.0, and minus gives floor(39.6) = 39,
	       		// times 0.5 = 19.5; from 20.0, plus gives exactly 20.5.
	       		Double newSetPoint = (plus ? Math.ceil((curSetPoint + step)/step) * step : 
	       			Math.floor((curSetPoint - step)/step) * step);
	       		devTherm.setSetPointFromUI(setpointType, newSetPoint);
	        }
    	}
    }
    
    /**
     * Handle events from object. (View version)
     */
    @Override
    public boolean onObjectClick(int layoutRef, int clickType)
    {

        DevThermostat devTherm = (DevThermostat) mDevice;
        
        if (layoutRef == ViewIds.butPlus)
        {
            mExtension.vibrateWatch();
            // Both buttons always adjust set-point index 0.
            updateSetPoint(0, true);
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            return true;
        }
        else if (layoutRef == ViewIds.butMinus)
        {
            mExtension.vibrateWatch();
            updateSetPoint(0, false);
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            return true;
        }
        else if (layoutRef == ViewIds.msBut)
        {
    		// Input selection
            mExtension.vibrateWatch();
            // Each list item keeps the mode's key as its id, so that key comes back unchanged in
            // onSubListSelection and is used to look the mode up again.
            ArrayList<Sw2DetailSelectItem> initialData = new ArrayList<Sw2DetailSelectItem>();
            for (String caId : devTherm.getAvailableModes().keySet())
            {
                CustomAction ca = devTherm.getAvailableModes().get(caId);
                Sw2DetailSelectItem item = new Sw2DetailSelectItem(caId, ca.getName());
                initialData.add(item);
            }

            // makeListSelection replaces the detail layout with the sublist layout; the detail
            // screen returns through startView once a row is picked or back is pressed.
            makeListSelection(mExtension.getCtx().getString(StringIds.menu_chooseaction), initialData);
            updateView();
            
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            return true;
        }
        else
        {
        	Log.w(TAG, "Unknown object ID");
            // Unknown ids return false directly instead of calling the base class.
            return false;
        }
        
    }
    
    @Override
    public void onSubListSelection(String itemId)
    {
        
        DevThermostat devTherm = (DevThermostat) mDevice;
        devTherm.setModeFromUI(devTherm.getAvailableModes().get(itemId));
    	AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
        
    }

    @Override
    public void updateView()
    {
        // Mode / input selection
        String msText = "N/A";
        DevThermostat devTherm = (DevThermostat) mDevice;
        // Without a mode the button reads "N/A"; without a set-point the set-point text is left as
        // it was.
        if (devTherm.getMode() != null)
        	msText = devTherm.getMode().getName();
        mExtension.ihSendText(ViewIds.msBut, msText);

        // Current setpoint text.
        Double curSetPoint = devTherm.getSetPoint();
        if (curSetPoint != null)
    		mExtension.ihSendText(ViewIds.setpoint, String.format("%.1f", curSetPoint) + devTherm.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());

    }
    
    @Override
    public void stopView()
    {
    	// Nothing for now
    }
	
}
