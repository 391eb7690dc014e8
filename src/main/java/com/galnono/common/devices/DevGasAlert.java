/*
 * Gas leak sensor on the shared security sensor base, typed as a security device with the gas
 * alert default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Gas leak alert sensor.
 */
public class DevGasAlert extends ASecuritySensor
{
	public DevGasAlert(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SECURITY);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		// Uses index 0 of the current icon set's gas alert list.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_GASALERT.list, 0);
	}
}
