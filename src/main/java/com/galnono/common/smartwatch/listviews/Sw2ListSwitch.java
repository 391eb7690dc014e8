/*
 * Row for an on/off switch in the simple layout. Its icon shows a lit light only when the status
 * is true.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListSwitch  extends IHListItem {

	public Sw2ListSwitch(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		// Try and get appropriate icon on / off
		Boolean bStatus = ((DevSwitch)mDevice).getStatus();
		// Both false and null lead to the unlit light icon, so an unknown status looks the same as
		// off.
		if (bStatus != null) {
			if (bStatus) {
				return ResourceIds.DrawableRes.wid_light_on;
			}
			else {
				return ResourceIds.DrawableRes.wid_light;
			}
		}
		else {
			return ResourceIds.DrawableRes.wid_light;
		}
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_simple;
	}
}
