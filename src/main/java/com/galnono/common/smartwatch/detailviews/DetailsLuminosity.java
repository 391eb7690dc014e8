/*
 * Luminosity sensor detail: shows the light reading with its unit, or "??" when no reading is
 * known.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsLuminosity extends ADetailsSimpleSensor {
	public DetailsLuminosity(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.wid2_luminosity;
	}
	
	@Override
	public void updateView() {
		DevLuminosity device = (DevLuminosity) mDevice;
		if (device.getValue() != null) {
			// The reading is cut to an int, so 312.7 shows as 312.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, String.valueOf(device.getValue().intValue())+" "+device.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
		}
		else {
			// When unknown, "??" is followed directly by the unit with no space.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, "??"+device.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue());
		}
	}
}
