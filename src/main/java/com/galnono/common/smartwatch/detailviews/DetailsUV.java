package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsUV extends ADetailsSimpleSensor
{
	
	/**
	 * Constructor, just initializing variables.
	 */
	public DetailsUV(IHDevice dev, IHListControl parent)
	{
		super(dev, parent);
	}
	
	@Override
	int getSensorIcon()
	{
		return DrawableRes.wid2_uv;
	}
	
    @Override
    public void updateView()
    {
    	// The value is truncated to an integer, followed by a space and the unit's value, so 3.8
    	// shows as "3 " plus the unit. A null value shows "?? " before the unit.
    	DevUV uvDev = (DevUV) mDevice;
    	Double curVal = uvDev.getValue();
    	if (curVal != null)
    		mExtension.ihSendText(ViewIds.txtval1, String.valueOf(curVal.intValue()) + " " + uvDev.getUnit(Unit.DATA_TYPE_UV).getValue());
    	else
    		mExtension.ihSendText(ViewIds.txtval1, "?? " + uvDev.getUnit(Unit.DATA_TYPE_UV).getValue());
    }


}
