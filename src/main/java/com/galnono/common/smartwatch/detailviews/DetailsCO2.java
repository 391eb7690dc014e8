/*
 * Shows a CO2 sensor's reading on the watch, using the simple sensor layout with the CO2 icon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsCO2 extends ADetailsSimpleSensor {

	public DetailsCO2(IHDevice dev, IHListControl ext) {
		super(dev, ext);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.wid2_co2;
	}

	@Override
	public void updateView() {
		DevCO2 dev = (DevCO2) mDevice;
		Double val = dev.getValue();
		
		if(val != null) {
			// The value is truncated to an integer, so 412.9 is sent as "412" followed by a space
			// and the CO2 unit string.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, String.valueOf(val.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CO2).getValue());
		} else {
			// With no reading, "??" is sent directly followed by the unit string, with no space
			// between them.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, "??" + dev.getUnit(Unit.DATA_TYPE_CO2).getValue());
		}
	}

}
