/*
 * Rain sensor detail: shows the instant rain reading and, when known, the accumulated rain on a
 * second line of the same text view.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsRain extends ADetailsSimpleSensor {
	public DetailsRain(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getSensorIcon() {
		return ResourceIds.DrawableRes.wid2_rain;
	}
	
	@Override
	public void updateView() {
		DevRain device = (DevRain) mDevice;
		// Starts as "??" plus the rain unit so a missing instant reading still shows which unit is
		// expected.
		String irain = "?? "+device.getUnit(Unit.DATA_TYPE_RAIN).getValue();
		String arain = "";
		
		if (device.getInstantRain() != null) {
			// The instant value is cut to an int, while the accumulated value is shown exactly as
			// the device returns it.
			irain = String.valueOf((device.getInstantRain().intValue()))+" "+device.getUnit(Unit.DATA_TYPE_RAIN).getValue() ;
		}
		if (device.getAccuRain() != null) {
			arain = device.getAccuRain()+" "+device.getUnit(Unit.DATA_TYPE_RAINACC).getValue();
		}
		// The second line is added only when an accumulated value exists.
		mExtension.ihSendText(ResourceIds.ViewIds.txtval1, arain.length() > 0 ? (irain+"\n"+arain) : irain);
	}
	
}
