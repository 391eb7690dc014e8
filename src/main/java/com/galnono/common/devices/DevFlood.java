/*
 * Flood detector on the shared security sensor base, typed as a security device with the flood
 * default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Flood (water leak) detector.
 */
public class DevFlood extends ASecuritySensor
{
	public DevFlood(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SECURITY);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		// Asks IHMain.listIcon for index 0 of the current flood list.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_FLOOD.list, 0);
	}
}
