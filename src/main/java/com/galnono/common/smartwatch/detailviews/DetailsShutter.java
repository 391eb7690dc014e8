/*
 * Shows a shutter device on the watch and lets the user move it. startView shows the layout with
 * the device name as title, then calls updateView to draw the position icon and percentage text.
 * onObjectClick turns plus and minus taps into 10-point steps clamped to 0..100, and on/off taps
 * into 100 or 0. It passes the value to setPositionFromUI, redraws and records an analytics event.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;
import android.util.Log;

import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsShutter extends IHSmartDetailsView
{

    /**
	 * Debug tag.
	 */
	private static final String TAG = "IH_DetailsShutter";
	
	/**
	 * Constructor, just initializing variables.
	 */
	public DetailsShutter(IHDevice dev, IHListControl parent)
	{
		super(dev, parent);
	}
	
	@Override
	public int getLayoutId()
	{
		return LayoutIds.smartwatch2_details_shutter;
	}
	
    @Override
    public void startView()
    {
        super.startView();
        // Only the title goes into the initial layout data; the icon and value text are filled by
        // the updateView call below.
        Bundle[] layoutData = new Bundle[1];
        Bundle b0 = new Bundle();
        b0.putInt("layout_reference", ViewIds.title);
        b0.putString("text_from extension", mDevice.getName());
        layoutData[0] = b0;
        mExtension.ihShowLayout(this.getLayoutId(), layoutData);

        updateView();
    }

    @Override
    public void updateView()
    {
    	super.updateView();
    	
        // Update icon.
        Integer dimValue = ((DevShutter) mDevice).getPosition();
        // 0 picks the closed icon and 100 the open one; any other value, including a null
        // position, shows the middle icon.
        if (dimValue != null && dimValue == 0)
        	mExtension.ihSendImage(ViewIds.icon, DrawableRes.wid2_shutter_closed);
        else if (dimValue != null && dimValue == 100)
        	mExtension.ihSendImage(ViewIds.icon, DrawableRes.wid2_shutter_open);
        else
        	mExtension.ihSendImage(ViewIds.icon, DrawableRes.wid2_shutter_middle);

        // Current value text.
        DevShutter devShutter = ((DevShutter) mDevice);
        // A null position is written as "0", giving "0 %"; a position of 40 gives "40 %".
        String dimText = (devShutter.getPosition() == null ? "0" : devShutter.getPosition().toString());
        mExtension.ihSendText(ViewIds.dimvalue, dimText + " %");

    }
    
    /**
     * Handle events from object. (View version)
     */
    @Override
    public boolean onObjectClick(int layoutRef, int clickType)
    {

        DevShutter devShutter = (DevShutter) mDevice;
        
        if (layoutRef == ViewIds.butPlus || layoutRef == ViewIds.butMinus)
        {
            mExtension.vibrateWatch();
            // A null position counts as 0. Example: at 95, plus gives 105, clamped to 100; at 5,
            // minus gives -5, clamped to 0.
            Integer curValue = (devShutter.getPosition() == null ? 0 : devShutter.getPosition());
            curValue = curValue + (layoutRef == ViewIds.butPlus ? 10 : -10);
            if (curValue < 0)
            	curValue = 0;
            else if (curValue > 100)
            	curValue = 100;
            devShutter.setPositionFromUI(curValue);
            updateView();
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            return true;
        }
        else if (layoutRef == ViewIds.butOn || layoutRef == ViewIds.butOff)
        {
            mExtension.vibrateWatch();
            devShutter.setPositionFromUI(layoutRef == ViewIds.butOn ? 100 : 0);
            updateView();
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            return true;
        }
        else
        {
        	Log.w(TAG, "Unknown object ID");
        	// Ids other than the four buttons go to the base class, whose onObjectClick returns
        	// false.
        	return super.onObjectClick(layoutRef, clickType);
        }
    }
    
    @Override
    public void stopView()
    {
    	// Nothing for now
    }
    
	
}
