package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsWind extends ADetailsSimpleSensor
{

    /**
	 * Constructor, just initializing variables.
	 */
	public DetailsWind(IHDevice dev, IHListControl parent)
	{
		super(dev, parent);
	}
	
	@Override
	int getSensorIcon()
	{
		return DrawableRes.wid2_wind;
	}
	
    @Override
    public void updateView()
    {
    	// Speed with one decimal and the unit's value, or "??" when null. The direction always goes
    	// on a second line.
    	DevWind windDev = (DevWind) mDevice;
		String text = "";
    	Double curVal = windDev.getValue();
    	if (curVal != null)
    		text += String.format("%.1f", curVal) + windDev.getUnit(Unit.DATA_TYPE_WIND).getValue();
    	else
    		text += "??" + windDev.getUnit(Unit.DATA_TYPE_WIND).getValue();    		

    	text += "\n" + windDev.getDirection();
        mExtension.ihSendText(ViewIds.txtval1, text);

    }

}
