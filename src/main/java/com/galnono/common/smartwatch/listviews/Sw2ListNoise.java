/*
 * Row for a noise sensor in the two-line layout. The body shows the level as an integer followed
 * by its unit.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListNoise  extends IHListItem {

	public Sw2ListNoise(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		return ResourceIds.DrawableRes.wid_decibel;
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}
	
	@Override
	public void updateWidget(boolean bSendToControl) {
		DevNoise dev = (DevNoise) mDevice;
		
		String v;
		Double value = dev.getValue();
		// The level is truncated, so 48.6 becomes "48 " plus the unit. A null value shows "?? "
		// plus the unit.
		if (value != null) {
			v = String.valueOf(value.intValue())+" "+dev.getUnit(Unit.DATA_TYPE_NOISE).getValue();
		}
		else {
			v = "?? "+dev.getUnit(Unit.DATA_TYPE_NOISE).getValue();
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
