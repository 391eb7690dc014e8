/*
 * Map device for parkings that adds only icons to DevMap: a parking icon for the bottom sheet and
 * the general map icon for the device, each the first entry of its list.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevMapParking extends DevMap {
	final private static String TAG = "IH_DevMapParking";
	
    public DevMapParking(IHConnector conn, String name) {
		super(conn, name);
	}

	/************************************************************************
	 * Getters / Setters
	 ************************************************************************/

	@Override
	public int getDefaultBottomSheetIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PARKING.list, 0);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MAP.list, 0);
	}

}
