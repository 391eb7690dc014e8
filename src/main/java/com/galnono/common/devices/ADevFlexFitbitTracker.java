/*
 * Holds one numeric tracker reading and a goal for it, both converted through the unit chosen by
 * code at construction. setValue and setGoalValue keep the raw input, convert it with that unit,
 * and notify observers only when the converted value changes. recomputeValues replays the raw
 * inputs so that a unit edit in the base class shows up in both values. The sensor-interface
 * getters and setters simply delegate to these methods.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public abstract class ADevFlexFitbitTracker extends ADevSensor implements ISimpleSensorDevice
{
	private String goalType = null;
	private Double goalValue = null;
	public int trackerUnit = -1;
	private Double curValue = null;
	private Double prevValue = null;
	
	private Double rawValue;
	private Double rawGoalValue = null;
	
	public ADevFlexFitbitTracker(IHConnector conn, String uniqueID, int unit)
	{
		super(conn, uniqueID);
		trackerUnit = unit;
		// trackerUnit must be assigned before this call, since addUnit registers the unit under
		// that code.
		addUnit(trackerUnit);
	}
	
	public String getGoalType()
	{
		return goalType;
	}
	
	public Double getGoalValue()
	{
		return goalValue;
	}
	
	public Double getPrevValue()
	{
		return prevValue;
	}
	
	@Override
	public String getSensorUnit()
	{
		return getUnit(trackerUnit).getValue();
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
	protected void recomputeValues()
	{
		setValue(rawValue);
		setGoalValue(rawGoalValue);
	}
	
	public void setGoalType(String value)
	{
		if(value != null && !value.equals(goalType))
		{
			goalType = value;
			setChanged();
		}
		
		if(hasChanged())
		{
			notifyObservers();
		}
	}
	
	public void setGoalValue(Double value)
	{
		rawGoalValue = value;
		Unit unit = getUnit(trackerUnit);
		if(unit != null)
		{
			value = unit.convertValue(value);
		}
		
		if(value != null && !value.equals(goalValue))
		{
			goalValue = value;
			setChanged();
		}
		
		if(hasChanged())
		{
			notifyObservers();
		}
	}
	
	public void setPrevValue(Double value)
	{
		prevValue = value; /* No Notifying on this one */
	}
	
	@Override
	public void setSensorUnit(String unit)
	{
		updateUnitFromBox(trackerUnit, unit);
	}
	
	@Override
	public void setSensorValue(Double value)
	{
		setValue(value);
	}
	
	public void setValue(Double val)
	{
		rawValue = val;
		Unit unit = getUnit(trackerUnit);
		if(unit != null)
		{
			val = unit.convertValue(val);
		}
		
		
		// A null result leaves the reading untouched. For example, current 5.0 followed by 7.0
		// makes prevValue 5.0 and curValue 7.0, while a repeated 7.0 changes nothing.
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
