/*
 * Map device with no specialised icon: both the bottom sheet and the device use the first entry of
 * the map icon list, and the JSON data handling comes from DevMap.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevMapGeneric extends DevMap {
	final private static String TAG = "DevMapGeneric";

	public DevMapGeneric(IHConnector conn, String name) {
		super(conn, name);
	}

	/************************************************************************
	 * Getters / Setters
	 ************************************************************************/

	@Override
	public int getDefaultBottomSheetIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MAP.list, 0);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MAP.list, 0);
	}

}
