/*
 * Row for a plant sensor in the two-line layout. The body shows either a localized "advice
 * pending" text or the temperature and humidity readings. Any pending advice takes priority over
 * the readings.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListPlant  extends IHListItem {

	public Sw2ListPlant(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_plant;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bSendToControl) {
		String v = "";
		DevPlant dev = (DevPlant) mDevice;
		
		// Check if advice is pending
		if (dev.getLuminosityAdvice() != null && dev.getLuminosityAdvice().isPending()
			|| dev.getTempAdvice() != null && dev.getTempAdvice().isPending()
			|| dev.getFertilizerAdvice() != null && dev.getFertilizerAdvice().isPending()
			|| dev.getMistAdvice() != null && dev.getMistAdvice().isPending()
			|| dev.getWaterAdvice() != null && dev.getWaterAdvice().isPending()
			|| dev.getCalibrateAdvice() != null && dev.getCalibrateAdvice().isPending()) {
			v = mControl.getCtx().getString(ResourceIds.StringIds.sw2_plant_advicepending);
		}
		else {
			// No advice: show sensor values
			if (dev.getTempValue() != null) {
				// "%.1f" rounds to one decimal and uses the default locale, so the decimal
				// separator follows the device language.
				v = "T : "+String.format("%.1f", dev.getTempValue())+dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
			}
			// The humidity part is appended even when there is no temperature, so the text can
			// start with " / H : ". If both readings are null, the body stays empty.
			if (dev.getHygroValue() != null) {
				v += " / H : "+dev.getHygroValue().intValue()+dev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue();
			}
		}
		if (v.equals("")) {v = "";}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
