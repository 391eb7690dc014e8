package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsTemp extends ADetailsSimpleSensor
{
	
	/**
	 * Constructor, just initializing variables.
	 */
	public DetailsTemp(IHDevice dev, IHListControl parent)
	{
		super(dev, parent);
	}
	
	@Override
	int getSensorIcon()
	{
		return DrawableRes.wid2_temp;
	}
	
    @Override
    public void updateView()
    {
    	// The device must be a DevTemperature. The value is shown with one decimal in the default
    	// locale, followed by the unit's value, so 21.46 shows as "21.5" before the unit. A null
    	// value shows "??" before the unit.
    	DevTemperature tempDev = (DevTemperature) mDevice;
    	Double curVal = tempDev.getValue();
    	if (curVal != null)
    		mExtension.ihSendText(ViewIds.txtval1, String.format("%.1f", curVal) + tempDev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
    	else
    		mExtension.ihSendText(ViewIds.txtval1, "??" + tempDev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
    }


}
