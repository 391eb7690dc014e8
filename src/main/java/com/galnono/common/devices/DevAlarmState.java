/*
 * Multi-state alarm device whose status changes are sent to the connector together with an
 * optional PIN. Two flags record whether a PIN is supported and whether it must be numeric; both
 * can be set directly or through string parameters.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IAlarmStateHandler;

public class DevAlarmState extends DevMultiSwitch
{
	protected boolean supportsPINCode = false;
	protected boolean numericOnlyPINCode = false;
	
	public DevAlarmState(IHConnector conn, String uid)
	{
		super(conn, uid);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SIREN.list, 0);
	}
	
	public boolean isNumericOnlyPINCode()
	{
		return numericOnlyPINCode;
	}
	
	public boolean isPinCodeCapable()
	{
		return supportsPINCode;
	}
	
	@Override
	protected boolean sendStatusToBox(CustomAction ca)
	{
		// The no-PIN path sends an empty PIN string rather than null.
		return sendStatusToBox(ca, "");
	}
	
	protected boolean sendStatusToBox(CustomAction ca, String pin)
	{
		boolean res = false;
		if(checkConnector(IAlarmStateHandler.class))
		{
			AnalyticsTracker.getInstance().trackAlarmState(this);
			res = ((IAlarmStateHandler)mConn).setAlarmStateStatus(this, ca, pin);
		}
		return res;
	}
	
	public void setNumericOnlyPINCode(boolean numericOnly)
	{
		numericOnlyPINCode = numericOnly;
	}
	
	public void setParam(String key, String value)
	{
		super.setParam(key, value);
		if(key.equals("pinCodeCapable"))
			supportsPINCode = Boolean.valueOf(value);
		else if(key.equals("numericOnlyPINCode"))
			numericOnlyPINCode = Boolean.valueOf(value);
	}
	
	public void setPinCodeCapable(boolean yesno)
	{
		supportsPINCode = yesno;
	}
	
	/**
	 * Set status from UI
	 * 
	 * @param ca Action to apply
	 * @param pin PIN code
	 */
	public void setStatusFromUI(CustomAction ca, String pin)
	{
		// Updates the local status and marks the UI change before sending, so the display does not
		// wait on the connector, whose result is ignored.
		setStatus(ca.getId(), true);
		changedByUI();
		sendStatusToBox(ca, pin);
	}
}
