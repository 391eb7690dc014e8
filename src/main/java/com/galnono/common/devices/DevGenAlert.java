/*
 * Generic alert sensor on the shared security sensor base, typed as a security device with the
 * generic alert icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Generic alert sensor.
 */
public class DevGenAlert extends ASecuritySensor
{
	public DevGenAlert(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SECURITY);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		// Uses index 0 of the current generic alert icon list.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_GENALERT.list, 0);
	}
}
