package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Single-value sensor using the DATA_TYPE_HYGROMETRY unit. It keeps raw, converted and previous
 * distinct values.
 */
public class DevHygrometry extends ADevSensor implements ISimpleSensorDevice {
	
	private Double curValue = null;
	private Double prevValue = null;
	private Double rawValue;
		

	/************************************************************************
	 * Constructor, getters / setters
	 ************************************************************************/
	
	public DevHygrometry(IHConnector conn, String name) {
		super(conn, name);
		addUnit(Unit.DATA_TYPE_HYGROMETRY);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_HYGRO.list, 0);
	}

	/**
	 * @return the prevValue
	 */
	public Double getPrevValue() {
		return prevValue;
	}
	
	@Override
	public String getSensorUnit() {
		// Relies on this unit being registered, as the constructor does.
		return getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue();
	}
	
	@Override
	public Double getSensorValue() {
		return getValue();
	}

	/**
	 * @return the curValue
	 */
	public Double getValue() {
		return curValue;
	}

	@Override
	public String getValueOfUnit(Unit u) {
		String value = null;
		if(getValue() != null)
			value = String.valueOf(getValue().intValue());
		return value;
	}
	
	@Override
	protected void recomputeValues() {
		setValue(this.rawValue);		
	}

	/**
	 * @param prevValue the prevValue to set
	 */
	public void setPrevValue(Double prevValue) {
		this.prevValue = prevValue;
	}

	@Override
	public void setSensorUnit(String unit) {
		this.updateUnitFromBox(Unit.DATA_TYPE_HYGROMETRY, unit);
	}
	
	@Override
	public void setSensorValue(Double value) {
		setValue(value);
	}
	
	/**
	 * @param rawValue the raw value to set
	 */
	public void setValue(Double rawValue) {
		// The raw value is stored before conversion so recomputeValues can reapply the unit. A
		// null value leaves current and previous as they are, and a repeated value does not move
		// previous.
		this.rawValue = rawValue;
		Unit u = getUnit(Unit.DATA_TYPE_HYGROMETRY);
		if(u != null) {
			rawValue = u.convertValue(rawValue);
		}
		if ((rawValue != null) && (!rawValue.equals(this.curValue))) {
			this.prevValue = this.curValue;
			this.curValue = rawValue;
			setChanged();
		}
		if (hasChanged())
			notifyObservers();
	}
}
