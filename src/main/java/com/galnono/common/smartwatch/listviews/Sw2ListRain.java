/*
 * Row for a rain gauge in the two-line layout. The body shows the current rainfall with its unit
 * and, when known, the accumulated rainfall with its own unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListRain  extends IHListItem {

	public Sw2ListRain(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_rain;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevRain dev = (DevRain) mDevice;
		
		String v;
		Double instantValue = dev.getInstantRain();
		// The current rainfall is truncated to an integer, so 2.7 shows as "2 " plus the unit. A
		// null value shows "?? " plus the unit.
		if (instantValue != null) {
			v = String.valueOf(instantValue.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_RAIN).getValue();
		}
		else {
			v = "?? "+dev.getUnit(Unit.DATA_TYPE_RAIN).getValue();
		}
		
		Double accuValue = dev.getAccuRain();
		// The accumulated rainfall keeps Double's default string form. For example, 14.2 appends "
		// - 14.2 " plus the accumulated unit. A null value appends nothing.
		if (accuValue != null) {
			v += " - "+accuValue+" "+dev.getUnit(Unit.DATA_TYPE_RAINACC).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
