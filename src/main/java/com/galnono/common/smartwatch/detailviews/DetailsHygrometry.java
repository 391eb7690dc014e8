/*
 * Hygrometry sensor detail: shows the humidity reading with its unit, or "??" when no reading is
 * known.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsHygrometry extends ADetailsSimpleSensor {
	public DetailsHygrometry(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.wid2_hygro;
	}
	
	@Override
	public void updateView() {
		DevHygrometry device = (DevHygrometry) mDevice;
		if (device.getValue() != null) {
			// The reading is cut to an int, so 55.8 shows as 55.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, String.valueOf(device.getValue().intValue())+" "+device.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
		}
		else {
			// When unknown, "??" is followed directly by the unit with no space.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, "??"+device.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
		}
	}		
	
}
