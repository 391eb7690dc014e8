/*
 * Motion sensor on the shared security sensor base, typed as a security device with the motion
 * default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Motion sensor.
 */
public class DevMotion extends ASecuritySensor
{
	public DevMotion(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SECURITY);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		// Uses index 0 of the current motion icon list.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_MOTION.list, 0);
	}
}
