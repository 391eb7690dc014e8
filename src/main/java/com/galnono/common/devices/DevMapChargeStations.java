/*
 * Map device for charge stations that takes its JSON data handling from DevMap and only picks
 * icons: a charge station icon for the bottom sheet and the general map icon for the device.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevMapChargeStations extends DevMap {
	final private static String TAG = "IH_" + DevMapChargeStations.class.getSimpleName();
	
    public DevMapChargeStations(IHConnector conn, String name) {
		super(conn, name);
	}

	/************************************************************************
	 * Getters / Setters
	 ************************************************************************/

	@Override
	public int getDefaultBottomSheetIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_CHARGE_STATION.list, 0);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MAP.list, 0);
	}

}
