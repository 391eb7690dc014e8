/*
 * Shows a device's temperature and humidity in two text fields. startView sends the layout with
 * only the device name as title, then calls updateView. updateView formats each value and appends
 * the unit the device reports for that data type.
 */
package com.galnono.common.smartwatch.detailviews;

import android.os.Bundle;

import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsTempHygro extends IHSmartDetailsView
{

    /**
	 * Debug tag.
	 */
	private static final String TAG = "IH_DetailsTempHum";
	
	/**
	 * Constructor, just initializing variables.
	 */
	public DetailsTempHygro(IHDevice dev, IHListControl parent)
	{
		super(dev, parent);
	}
	
	@Override
	public int getLayoutId()
	{
		return LayoutIds.smartwatch2_details_temphygro;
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

    @Override
    public void updateView()
    {
    	// The cast requires the view to be built for a DevTempHygro device; any other type throws
    	// ClassCastException here.
    	DevTempHygro thDev = (DevTempHygro) mDevice;

    	// Current temperature
    	Double curVal = thDev.getTempValue();
    	// A null temperature sends nothing, so the field keeps what it showed before; otherwise
    	// 21.46 becomes "21.5" in the default locale, followed by the temperature unit.
    	if (curVal != null)
    		mExtension.ihSendText(ViewIds.txtval1, String.format("%.1f", curVal) + thDev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());

    	// Current hygro
    	Double curValHum = thDev.getHygroValue();
    	// Likewise, a null humidity leaves that field unchanged.
    	if (curValHum != null)
        {
     		// Humidity is truncated, not rounded: 55.9 shows as "55", followed by the unit's value.
     		mExtension.ihSendText(ViewIds.txtval2, String.valueOf(curValHum.intValue()) + thDev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
        		
        }
    }
    
    @Override
    public void stopView()
    {
    	// Nothing for now
    }
}
