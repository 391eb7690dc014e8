/*
 * Station map for bikes that reuses DevMapStations but swaps the bottom sheet icon and the station
 * type label, while the device icon stays the general map icon.
 */
package com.galnono.common.devices;

import android.content.Context;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevMapBikeStations extends DevMapStations {
	final private static String TAG = "IH_DevMapStations";

	public DevMapBikeStations(IHConnector conn, String name) {
		super(conn, name);
	}

	/************************************************************************
	 * Getters / Setters
	 ************************************************************************/

	@Override
	public int getDefaultBottomSheetIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_BIKE_STATION.list, 0);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MAP.list, 0);
	}

	@Override
	public String getStationType() {
		Context c = mIHm.getContext();
		// The label comes from the app's string resources through the context, so it follows the
		// device language.
		return c.getResources().getString(ResourceIds.string.dev_map_stations_bike_bikes);
	}


}
