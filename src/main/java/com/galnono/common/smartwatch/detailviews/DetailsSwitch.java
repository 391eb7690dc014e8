/*
 * Shows an on/off switch device, with a separate layout when the device is pulseable. startView
 * sends the title, icon and value text in one bundle array, and updateView later resends the icon
 * and value text. An on or off tap sets the status through setStatusFromUI and a pulse tap calls
 * sendPulseToBox. Each handled tap records analytics, redraws and vibrates.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import java.util.ArrayList;
import java.util.List;

public class DetailsSwitch extends IHSmartDetailsView
{

    /**
	 * Debug tag.
	 */
	private static final String TAG = "IH_DetailsSwitch";
	
	/**
	 * Constructor, just initializing variables.
	 */
	public DetailsSwitch(IHDevice dev, IHListControl parent)
	{
		super(dev, parent);
	}
	
	@Override
	public int getLayoutId()
	{
		// Pulseable devices get the pulse layout, others the plain switch layout.
		if (((DevSwitch) mDevice).isPulseable())
			return LayoutIds.smartwatch2_details_switch_pulse;
		else
			return LayoutIds.smartwatch2_details_switch;
	}

    @Override
    public void startView()
    {
        super.startView();
        List<Bundle> listBundles = new ArrayList<Bundle>();

        Bundle bundleTitle = new Bundle();
        bundleTitle.putInt("layout_reference", ViewIds.title);
        bundleTitle.putString("text_from extension", mDevice.getName());
        listBundles.add(bundleTitle);
        
        Bundle bundleImg = new Bundle();
        bundleImg.putInt("layout_reference", ViewIds.icon);
        // The icon bundle gets the on drawable's URI only when the status is TRUE; for false or
        // null it carries just the view reference and no image.
        Boolean swStatus = ((DevSwitch) mDevice).getStatus();
    	if (swStatus != null && swStatus.equals(Boolean.TRUE))
			bundleImg.putString("data_uri", ExtensionUtils.getUriString(mExtension.getCtx(), DrawableRes.wid2_light_on));
        
        Bundle b2 = new Bundle();
        b2.putInt("layout_reference", ViewIds.curvalue);
        b2.putString("text_from extension", getCurValueText());
        
        listBundles.add(bundleImg);
        listBundles.add(b2);

        // The list holds title, icon and value in that order and is copied into an array of the
        // same size, because ihShowLayout takes an array.
        Bundle[] layoutData = new Bundle[listBundles.size()];
        listBundles.toArray(layoutData);
        mExtension.ihShowLayout(this.getLayoutId(), layoutData);
    }
    
    /**
     * A power reading wins over the status: a non-null current power is formatted with the energy
     * unit, otherwise the status gives "ON" or "OFF", and with both null the text is empty.
     */
    protected String getCurValueText()
    {
        DevSwitch devSwitch = (DevSwitch) mDevice;        
    	Boolean swStatus = devSwitch.getStatus();
    	String text = "";
    	if (devSwitch.getCurPower() != null)
    		text = IHUtils.formatValueWithUnit(devSwitch.getCurPower(), devSwitch.getEnergyUnit());
    	else if (swStatus != null)
    	    text = (swStatus ? "ON" : "OFF");
    	
    	return text;
    }

    @Override
    public void updateView()
    {
        DevSwitch devSwitch = (DevSwitch) mDevice;
        Boolean swStatus = devSwitch.getStatus();
        // Unlike startView, a null or false status sends the off icon explicitly.
        mExtension.ihSendImage(ViewIds.icon, 
                (swStatus != null && swStatus.equals(Boolean.TRUE) ? DrawableRes.wid2_light_on : DrawableRes.wid2_light_off));
        mExtension.ihSendText(ViewIds.curvalue, getCurValueText());
    }
    
    /**
     * Handle events from object. (View version)
     */
    @Override
    public boolean onObjectClick(int layoutRef, int clickType)
    {
        
        DevSwitch devSwitch = (DevSwitch) mDevice;
        // The flag lets both button branches share the vibration at the end; unhandled ids vibrate
        // nothing and return false without reaching the base class.
        boolean clickHandled = false;
        
        // ON / OFF
        if (layoutRef == ViewIds.butOn || layoutRef == ViewIds.butOff)
        {
            clickHandled = true;
            devSwitch.setStatusFromUI(layoutRef == ViewIds.butOn);
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            updateView();
        }
        else if (layoutRef == ViewIds.butPulse)
        {
            clickHandled = true;
            devSwitch.sendPulseToBox();
            AnalyticsTracker.getInstance().trackWatchDeviceAction(mDevice);
            updateView();
        }
        
        if (clickHandled)
            mExtension.vibrateWatch();
        
        return clickHandled;
    }
    
    @Override
    public void stopView()
    {
    	// Nothing for now
    }
	
}
