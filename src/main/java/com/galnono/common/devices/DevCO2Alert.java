/*
 * CO2 alert sensor on the shared security sensor base, typed as a security device with the CO2
 * default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * CO2 level alert sensor.
 */
public class DevCO2Alert extends ASecuritySensor
{
	public DevCO2Alert(IHConnector conn, String uid)
	{
		super(conn, uid);
		// The base constructor must run first, so the type is set just after it.
		setType(DEVTYPE_SECURITY);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_CO2.list, 0);
	}
}
