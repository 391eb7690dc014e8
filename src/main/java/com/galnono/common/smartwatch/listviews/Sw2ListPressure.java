/*
 * Row for a pressure sensor in the two-line layout. The body shows the truncated reading followed
 * by its unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListPressure  extends IHListItem {

	public Sw2ListPressure(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_pressure;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevPressure dev = (DevPressure) mDevice;
		
		String v;
		Double value = dev.getValue();
		// For example, 1013.6 gives "1013 " plus the unit. A null reading gives "??" with the unit
		// directly after it.
		if (value != null) {
			v = String.valueOf(value.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_PRESSURE).getValue();
		}
		else {
			v = "??"+dev.getUnit(Unit.DATA_TYPE_PRESSURE).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
