/*
 * Row for a temperature sensor in the two-line layout. The body shows "T : " followed by the
 * reading to one decimal place and its unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListTemp  extends IHListItem {

	public Sw2ListTemp(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.sensor_temp;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevTemperature dev = (DevTemperature) mDevice;
		
		String v;
		Double value = dev.getValue();
		if (value != null) {
			// Unlike most sensor rows, this one rounds instead of truncating, so 21.46 becomes "T
			// : 21.5" followed by the unit. The decimal separator follows the default locale.
			v = "T : "+String.format("%.1f", value)+dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
		}
		else {
			// A null reading shows "??" with the unit and without the "T : " prefix.
			v = "??"+dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
