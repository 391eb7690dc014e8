/*
 * Electricity sensor detail: shows the current power, and the total consumption when known, in the
 * value text under the sensor icon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsElectricity extends ADetailsSimpleSensor {
	public DetailsElectricity(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.sensor_current;
	}
	
	@Override
	public void updateView() {
		DevElectricity device = (DevElectricity) mDevice;
		// Starts as "??" plus the power unit so a missing power reading still shows which unit is
		// expected.
		String main = "?? "+device.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue();
		String suba = "";
		
		if (device.getCurPower() != null) {
			// Power is cut to an int, not rounded, so 1234.9 shows as 1234.
			main = String.valueOf((device.getCurPower().intValue()))+" "+device.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue();
		}
		if (device.getConsoTotal() != null) {
			suba = device.getConsoTotal()+" "+device.getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue();
		}

		// The consumption line is added under the power only when a total exists; otherwise just
		// the power line is sent.
		mExtension.ihSendText(ResourceIds.ViewIds.txtval1, suba.length() > 0 ? (main+"\n"+suba) : main);
	}		
}
