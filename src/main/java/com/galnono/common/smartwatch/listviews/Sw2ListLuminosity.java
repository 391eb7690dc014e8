/*
 * Row for a luminosity sensor in the two-line layout. The body shows the reading as an integer
 * followed by its unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListLuminosity  extends IHListItem {

	public Sw2ListLuminosity(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.sensor_lum;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevLuminosity dev = (DevLuminosity) mDevice;
		
		String v;
		Double value = dev.getValue();
		// The reading is truncated, so 312.7 becomes "312 " plus the unit. A null reading shows
		// "??" with the unit directly after it.
		if (value != null) {
			v = String.valueOf(value.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue();
		}
		else {
			v = "??"+dev.getUnit(Unit.DATA_TYPE_LUMINOSITY).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		// The body must be stored before this call, because the base class copies mlayData into
		// the bundles.
		super.updateWidget(bSendToControl);
	}
}
