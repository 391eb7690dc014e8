/*
 * Row for a smoke detector in the simple layout. Its icon shows fire when the sensor is tripped
 * and no fire when it is not.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListSmoke  extends IHListItem {

	public Sw2ListSmoke(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		// Try and get appropriate icon on / off
		Boolean bStatus = ((ASecuritySensor)mDevice).isTripped();
		// An unknown tripped state falls back to the base class icon.
		if (bStatus != null) {
			if (bStatus) {
				return ResourceIds.DrawableRes.wid_fire;
			}
			else {
				return ResourceIds.DrawableRes.wid_nofire;
			}
		}
		else {
			return super.getIconId();
		}
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_simple;
	}
}
