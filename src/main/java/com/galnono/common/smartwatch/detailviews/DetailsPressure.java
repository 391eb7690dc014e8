/*
 * Pressure sensor detail: shows the pressure reading with its unit, or "??" when no reading is
 * known.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsPressure extends ADetailsSimpleSensor {
	public DetailsPressure(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.wid2_pressure;
	}
	
	@Override
	public void updateView() {
		DevPressure device = (DevPressure) mDevice;
		if (device.getValue() != null) {
			// The reading is cut to an int, so 1013.6 shows as 1013.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, String.valueOf(device.getValue().intValue())+" "+device.getUnit(Unit.DATA_TYPE_PRESSURE).getValue());
		}
		else {
			// The unknown text keeps a space between "??" and the unit.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, "?? "+device.getUnit(Unit.DATA_TYPE_PRESSURE).getValue());
		}
	}	
}
