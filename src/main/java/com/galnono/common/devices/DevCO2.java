/*
 * CO2 sensor keeping a raw reading, a unit-converted current reading and the previous one.
 * setValue stores the raw value, converts it through the CO2 unit and notifies observers on
 * change. recomputeValues replays the raw value after the base class edits or resets the unit.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevCO2 extends ADevSensor implements ISimpleSensorDevice
{
	private Double rawValue;
	private Double curValue = null;
	private Double prevValue = null;
	
	public DevCO2(IHConnector conn, String uid)
	{
		super(conn, uid);
		// This unit code must match the one used in getSensorUnit, setSensorUnit and setValue.
		addUnit(Unit.DATA_TYPE_CO2);
	}
	
	@Override
	public int getDefaultDeviceIcon()
	{
		return IHMain.listIcon(mIHm.mCurIcons.DEV_CO2.list, 0);
	}
	
	public Double getPrevValue()
	{
		return prevValue;
	}
	
	public Double getRawValue()
	{
		return rawValue;
	}
	
	@Override
	public String getSensorUnit()
	{
		return getUnit(Unit.DATA_TYPE_CO2).getValue();
	}
	
	@Override
	public Double getSensorValue()
	{
		return getValue();
	}
	
	public Double getValue()
	{
		return curValue;
	}
	
	@Override
	public String getValueOfUnit(Unit u)
	{
		// Ignores u and truncates toward zero, so 412.7 becomes "412"; returns null while there is
		// no reading yet.
		if(getValue() != null)
		{
			return String.valueOf(getValue().intValue());
		}
		
		return null;
	}
	
	@Override
	protected void recomputeValues()
	{
		setValue(rawValue);
	}
	
	public void setPrevValue(Double prevValue)
	{
		// Sets the previous reading without raising the change flag.
		this.prevValue = prevValue;
	}
	
	@Override
	public void setSensorUnit(String unit)
	{
		updateUnitFromBox(Unit.DATA_TYPE_CO2, unit);
	}
	
	@Override
	public void setSensorValue(Double value)
	{
		setValue(value);
	}
	
	public void setValue(Double val)
	{
		rawValue = val;
		Unit unit = getUnit(Unit.DATA_TYPE_CO2);
		if(unit != null)
		{
			val = unit.convertValue(val);
		}

		// A null converted value is ignored; prevValue shifts only when the reading actually
		// changes.
		if(val != null && !val.equals(curValue))
		{
			prevValue = curValue;
			curValue = val;
			setChanged();
		}
		
		if(hasChanged())
		{
			notifyObservers();
		}
	}
	
}
