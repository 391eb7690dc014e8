/*
 * Security sensor for smoke: construction tags it DEVTYPE_SECURITY, and its default icon is looked
 * up from the current icon set's smoke list entry.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Smoke detector.
 */
public class DevSmoke extends ASecuritySensor
{
	public DevSmoke(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SECURITY);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SMOKE.list, 0);
	}
}
