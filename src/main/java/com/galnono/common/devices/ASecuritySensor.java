/*
 * Base for alarm-type devices that tracks whether the device is tripped, whether it is armed and
 * when it last tripped. It also holds flags saying whether it can be armed, whether it can be
 * acknowledged and whether it needs a PIN. State setters raise the change flag only when the value
 * differs and then notify observers, so a change flagged earlier is also delivered. Arming from
 * the UI updates the local state first and then forwards the request to the connector, but only if
 * the connector implements the matching handler interface. The string parameters "armable" and
 * "ackable" read and write the same flags.
 */
package com.galnono.common.devices;

import android.text.format.DateUtils;

import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IAckableAlertHandler;
import com.galnono.common.connectors.interfaces.IArmedHandler;
import com.galnono.common.connectors.interfaces.IArmedWithPinHandler;

import java.util.Date;
import java.util.LinkedHashMap;

public abstract class ASecuritySensor extends IHDevice
{
	protected boolean ackable = false;
	protected boolean armable = false;
	/* PIN options is put here to be shared by all Security sensors */
	protected boolean pinToArm = false;
	protected boolean pinToDisarm = false;
	private Boolean tripped = null;
	/**
	 * Starts armed; setArmed can only change it once armable is true.
	 */
	protected boolean armed = true;
	/**
	 * Milliseconds since the epoch; zero or less means no trip is known.
	 */
	private long lasttrip = 0;
	
	public ASecuritySensor(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SENSOR);
	}
	
	public void acknowledgeAlert()
	{
		// Does nothing unless the device is ackable and the connector passes the
		// IAckableAlertHandler check.
		if(isAckable() && checkConnector(IAckableAlertHandler.class)) ((IAckableAlertHandler)mConn).sendAckAlert(this);
	}


	public LinkedHashMap<String, String> getCustomDetails()
	{
		LinkedHashMap<String, String> parentDetails = super.getCustomDetails();
		
		parentDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_armed), mIHm.getContext().getString(isArmed() ? ResourceIds.StringIds.menu_yes : ResourceIds.StringIds.menu_no));
		
		Date lastTrip = getLastTrip();
		String dateString = mIHm.getContext().getString(ResourceIds.StringIds.unknown);
		if(lastTrip != null)
		{
			// Formats the trip time relative to now at second resolution, switching to an absolute
			// date once it is more than a day old; without a trip, the localized unknown text
			// stays.
			dateString = DateUtils.getRelativeDateTimeString(mIHm.getContext(), lastTrip.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
		
		parentDetails.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_lasttrip), dateString);
		
		return parentDetails;
	}
	
	
	public Date getLastTrip()
	{
		if(lasttrip <= 0)
			return null;
		else
			return new Date(lasttrip);
	}
	
	/**
	 * Get parameter
	 * 
	 * @param key Parameter key ("armable" and "ackable" are handled here)
	 */
	public String getParam(String key)
	{
		String res = null;
		if(key != null)
		{
			if(key.equals("armable"))
			{
				res = isArmable() ? "true" : "false";
			}
			
			else if(key.equals("ackable"))
			{
				res = isAckable() ? "true" : "false";
			}
		}
		
		// Keys other than the two handled here, and a null key, fall through to the parent.
		if(res == null)
			return super.getParam(key);
		else
			return res;
	}
	
	public boolean isAckable()
	{
		return ackable;
	}
	
	public boolean isArmable()
	{
		return armable;
	}
	
	public boolean isArmed()
	{
		return armed;
	}
	
	public boolean isPinToArm()
	{
		return pinToArm;
	}
	
	public boolean isPinToDisarm()
	{
		return pinToDisarm;
	}
	
	public boolean isTripped()
	{
		return tripped != null && tripped;
	}
	
	protected boolean sendArmedToBox(Boolean armed)
	{
		boolean res = false;
		if(checkConnector(IArmedHandler.class))
		{
			AnalyticsTracker.getInstance().trackArm(this);
			// Returns false without contacting anything when the connector lacks IArmedHandler;
			// the arm event is tracked before the request is sent.
			res = ((IArmedHandler)mConn).setArmed(this, armed);
		}
		return res;
	}
	
	protected boolean sendArmedToBoxWithCode(Boolean armed, String pinCode)
	{
		boolean res = false;
		if(checkConnector(IArmedWithPinHandler.class))
		{
			AnalyticsTracker.getInstance().trackArm(this);
			res = ((IArmedWithPinHandler)mConn).setArmed(this, armed, pinCode);
		}
		return res;
	}
	
	public void setAckable(boolean state)
	{
		ackable = state;
	}
	
	public void setArmable(boolean state)
	{
		armable = state;
	}
	
	public void setArmableMode(boolean armable, boolean pinCodeForArm, boolean pinCodeForDisarm)
	{
		this.armable = armable;
		this.pinToArm = pinCodeForArm;
		this.pinToDisarm = pinCodeForDisarm;
	}
	
	public void setArmed(boolean state)
	{
		// Ignored entirely, including any pending notification, when the device is not armable.
		if(armable)
		{
			if(state != armed)
			{
				armed = state;
				setChanged();
			}
			
			if(hasChanged())
			{
				notifyObservers();
			}
		}
	}
	
	/**
	 * Set armed state from UI
	 * 
	 * @param newState New alarm state
	 */
	public void setArmedFromUI(boolean newState)
	{
		setArmed(newState);
		// Local state is set first, so observers see the new state even if the connector later
		// rejects it; the send result is discarded.
		sendArmedToBox(newState);
	}
	
	/**
	 * Set armed state from UI
	 * 
	 * @param newState New alarm state
	 */
	public void setArmedFromUI(boolean newState, String pinCode)
	{
		setArmed(newState);
		sendArmedToBoxWithCode(newState, pinCode);
	}
	
	public void setLastTrip(long timestamp)
	{
		if(timestamp != lasttrip)
		{
			lasttrip = timestamp;
			setChanged();
		}
		
		if(hasChanged())
		{
			notifyObservers();
		}
	}
	
	public void setParam(String key, String value)
	{
		if(key != null && value != null)
		{
			if(key.equals("ackable"))
			{
				// Any value other than exactly "true" clears the flag.
				setAckable(value.equals("true"));
			}
			
			else if(key.equals("armable"))
			{
				setArmable(value.equals("true"));
			}
		}
		
		// Always forwarded, so the parent also sees ackable and armable.
		super.setParam(key, value);
	}
	
	/**
	 * Set status from UI
	 * 
	 * @param newState New alarm state
	 */
	public void setStatusFromUI(Boolean newState)
	{
		/* Intentionally does nothing here */
	}
	
	public void setTripped(Boolean tripped)
	{
		if(tripped != this.tripped)
		{
			this.tripped = tripped;
			setChanged();
		}

		if(hasChanged())
		{
			notifyObservers();
		}
	}
}
