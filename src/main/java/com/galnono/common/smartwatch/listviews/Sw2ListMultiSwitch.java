/*
 * Row for a device with several named states in the two-line layout. The body shows the name of
 * the current state. The icon depends only on the device's runtime class, not on its state.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListMultiSwitch  extends IHListItem {

	public Sw2ListMultiSwitch(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		// A pilot-wire device gets the heater icon. Every other device type gets the outlet icon.
		if (mDevice instanceof DevPilotWire) {
			return ResourceIds.DrawableRes.wid_heater;
		}
		else {
			return ResourceIds.DrawableRes.wid_outlet;
		}
	}
	
	@Override
	public int getLayoutId() {
		return ResourceIds.LayoutIds.smartwatch2_listitem_twolines;
	}

	@Override
	public void updateWidget(boolean bSendToControl) {
		DevMultiSwitch dev = (DevMultiSwitch) mDevice;
		
		String v;
		
		// The status is read twice, first for the null test and then for its name. A null status
		// shows "??".
		if (dev.getStatus() != null) {
			v = dev.getStatus().getName();
		}
		else {
			v = "??";
		}
		mlayData.put(ResourceIds.ViewIds.notificationBody, v);
		super.updateWidget(bSendToControl);
	}
}
