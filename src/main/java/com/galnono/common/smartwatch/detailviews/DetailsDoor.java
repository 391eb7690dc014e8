/*
 * Door detail screen: gives the shared security view the closed-door icon for the untripped state
 * and the open-door icon for the tripped state.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsDoor extends ADetailsSecurity {
	private static final String TAG = "IH_DetailsDoor";
	
	public DetailsDoor(IHDevice device, IHListControl listC) {
		super(device, listC);
	}

	@Override
	int getUntrippedIcon() {
		return ResourceIds.DrawableRes.wid2_door_closed;
	}

	@Override
	int getTrippedIcon() {
		return ResourceIds.DrawableRes.wid2_door_open;
	}
}
