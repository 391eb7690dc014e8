/*
 * Noise sensor detail: shows the sound reading with its unit, or "??" when no reading is known.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsNoise extends ADetailsSimpleSensor {
	public DetailsNoise(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.wid2_noise;
	}
	
	@Override
	public void updateView() {
		DevNoise device = (DevNoise) mDevice;
		if (device.getValue() != null) {
			// The reading is cut to an int, so 48.6 shows as 48.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, String.valueOf(device.getValue().intValue())+" "+device.getUnit(Unit.DATA_TYPE_NOISE).getValue());
		}
		else {
			// Unlike some other sensor views, the unknown text keeps a space between "??" and the
			// unit.
			mExtension.ihSendText(ResourceIds.ViewIds.txtval1, "?? "+device.getUnit(Unit.DATA_TYPE_NOISE).getValue());
		}
	}	
}
