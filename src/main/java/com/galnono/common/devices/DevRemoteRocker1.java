/*
 * Holds the state of a one-rocker remote as one of three int constants, starting at released.
 * setRemoteState clears the unknown-status flag on every call, even when the state does not
 * change, and notifies observers only when the state differs.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevRemoteRocker1 extends IHDevice
{
	public static final int REMOTESTATE_RELEASED = 0;
	public static final int REMOTESTATE_ON = 1;
	public static final int REMOTESTATE_OFF = 2;

	private int curState;

	// Constructor
	public DevRemoteRocker1(IHConnector connector, String systemName)
	{
		super(connector, systemName);
		setType(DEVTYPE_SENSOR);
		curState = REMOTESTATE_RELEASED;
	}

	/* Icons */
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_GENERIC.list, 0);
	}

	public int getRemoteState()
	{
		return curState;
	}

	/* Update current status */
	public void setRemoteState(int val)
	{
		setStatusUnknown(false);
		// Any int is stored; it is not checked against the three constants.
		if(val != curState)
		{
			curState = val;
			setChanged();
		}
		if(hasChanged())
		{
			notifyObservers();
		}
	}
}
