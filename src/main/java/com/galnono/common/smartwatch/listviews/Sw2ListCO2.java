/*
 * Row for a CO2 device. It uses the two-line layout and, on every refresh, writes the reading with
 * its unit into the body text, then lets the base class rebuild the layout bundles.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListCO2  extends IHListItem {

	public Sw2ListCO2(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_co2;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevCO2 dev = (DevCO2) mDevice;
		
		String v;
		// The reading is truncated, not rounded, so 412.9 shows as "CO² : 412 " plus the unit
		// text. A null reading shows "??" in place of the number.
		Double value = dev.getValue();
		if (value != null) {
			v = "CO\u00B2 : "+String.valueOf(value.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_CO2).getValue();
		}
		else {
			v = "CO\u00B2 : ??"+dev.getUnit(Unit.DATA_TYPE_CO2).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		// This runs last so that the body entry is already in mlayData when the bundles are
		// rebuilt.
		super.updateWidget(bSendToControl);
	}
}
