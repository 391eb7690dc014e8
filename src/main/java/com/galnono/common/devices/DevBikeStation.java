/*
 * Station device that shows bike availability: it takes the parent's detail rows, drops the
 * car-bay row and adds a bike row.
 */
package com.galnono.common.devices;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.LinkedHashMap;

public class DevBikeStation extends DevStation
{
	private static final String TAG = "IH_DevBikeStation";
	
	public DevBikeStation(IHConnector conn, String uid)
	{
		super(conn, uid);
	}
	
	public LinkedHashMap<String, String> getCustomDetails()
	{
		LinkedHashMap<String, String> parentDetails = super.getCustomDetails();
		/* We remove car bays line if it exists */
		parentDetails.remove(mIHm.getContext().getString(ResourceIds.StringIds.station_details_available_car));
		// The bike count is read from the "available" parameter; a new key is appended at the end
		// of the insertion-ordered map.
		parentDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.station_details_available_bike), getParam("available"));
		
		return parentDetails;
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_BIKE_STATION.list, 0);
	}
}
