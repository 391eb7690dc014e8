/*
 * Row for a dimmer. The icon is a lit or unlit light, chosen from the switch status. The dim level
 * appears as a percentage in the body of the two-line layout.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListDimmer  extends IHListItem {

	public Sw2ListDimmer(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		// Try and get appropriate icon on / off
		Boolean bStatus = ((DevSwitch)mDevice).getStatus();
		// An unknown (null) status gets the same unlit icon as false, so only a true status lights
		// the icon.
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
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bSendToControl) {
		DevDimmer dev = (DevDimmer) mDevice;
		
		String v;
		// A level of 40 gives "40 %". A null level gives "?? %", so the body line is never empty.
		Integer dimVal = dev.getDimValue();
		if (dimVal != null) {
			v = dimVal.toString()+" %";
		}
		else {
			v = "?? %";
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
