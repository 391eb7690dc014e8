/*
 * Door or window sensor on the shared security sensor base, typed as a security device with the
 * door default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Door / window opening sensor.
 */
public class DevDoor extends ASecuritySensor
{
	public DevDoor(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SECURITY);
	}
	
	/**
	 * Takes index 0 of the current icon set's door list.
	 */
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_DOOR.list, 0);
	}
}
