/*
 * Map device for stations that also names what its stations hold; subclasses such as
 * DevMapBikeStations override both the bottom sheet icon and that label.
 */
package com.galnono.common.devices;

import android.content.Context;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevMapStations extends DevMap {
	final private static String TAG = "IH_" + DevMapStations.class.getSimpleName();

	public DevMapStations(IHConnector conn, String name) {
		super(conn, name);
	}

	/************************************************************************
	 * Getters / Setters
	 ************************************************************************/
	
	@Override
	public int getDefaultBottomSheetIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_STATION.list, 0);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MAP.list, 0);
	}
	
	/**
	 * Returns the cars label, read from the string resources through the context on each call.
	 */
	public String getStationType() {
		Context c = mIHm.getContext();
		return c.getResources().getString(ResourceIds.string.dev_map_stations_cars);
	}


}
