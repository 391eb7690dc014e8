/*
 * Row for a lock in the simple layout. Its icon shows locked or unlocked according to the lock's
 * status.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListLock  extends IHListItem {

	public Sw2ListLock(IHListControl ctrl, int pos, int id, IHDevice dev) {
		super(ctrl, pos, id, dev);
	}
	
	@Override
	public int getIconId() {
		// Try and get appropriate icon on / off
		Boolean bStatus = ((DevLock)mDevice).getStatus();
		// A null status leaves the choice to the base class, so the row shows its default icon
		// rather than either lock icon.
		if (bStatus != null) {
			if (bStatus) {
				return ResourceIds.DrawableRes.wid_locked;
			}
			else {
				return ResourceIds.DrawableRes.wid_unlocked;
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
