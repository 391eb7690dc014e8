/*
 * Motion sensor detail: gives the shared security view the same closed and open door icons as the
 * door view, for the untripped and tripped states.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.ResourceIds;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsMotion extends ADetailsSecurity {
	private static final String TAG = "IH_DetailsMotion";
	
	public DetailsMotion(IHDevice device, IHListControl listC) {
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
