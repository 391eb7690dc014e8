/*
 * Keeps one pressure reading converted to the DATA_TYPE_PRESSURE unit and exposes it through the
 * simple-sensor interface. setSensorValue and recomputeValues both funnel into setValue. setValue
 * keeps the raw input, converts it and notifies observers when the converted value changes, moving
 * the old value into prevValue.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Pressure sensor on the DATA_TYPE_PRESSURE unit. The unconverted reading is kept in rawValue so
 * recomputeValues can convert it again.
 */
public class DevPressure extends ADevSensor implements ISimpleSensorDevice {
	private Double curValue = null;
	private Double prevValue = null;
	
	private Double rawValue;
	
	public DevPressure(IHConnector connector, String systemName) {
		super(connector, systemName);
		addUnit(Unit.DATA_TYPE_PRESSURE);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PRESSURE.list, 0);
	}

	public Double getPrevValue() {
		return prevValue;
	}

	@Override
	public String getSensorUnit() {
		return getUnit(Unit.DATA_TYPE_PRESSURE).getValue();
	}

	@Override
	public Double getSensorValue() {
		return getValue();
	}

	public Double getValue() {
		return curValue;
	}

	@Override
	public String getValueOfUnit(Unit theUnit) {
		// theUnit is ignored and the reading is truncated to a whole number, e.g. 1013.8 becomes
		// "1013"; no reading gives null.
		return getValue() != null ? String.valueOf(getValue().intValue()) : null;
	}
	

	@Override
	protected void recomputeValues() {
		// Converts the last raw input again, so a unit change takes effect without a new reading
		// from the box.
		setValue(rawValue);
	}

	public void setPrevValue(Double prevValue) {
		this.prevValue = prevValue;
	}

	@Override
	public void setSensorUnit(String value) {
		updateUnitFromBox(Unit.DATA_TYPE_PRESSURE, value);
	}

	@Override
	public void setSensorValue(Double value) {
		setValue(value);
	}

	public void setValue(Double value) {
		// The raw value is stored before conversion, even when it is null.
		rawValue = value;

		Unit unit = getUnit(Unit.DATA_TYPE_PRESSURE);
		if(unit != null) {
			value = unit.convertValue(value);
		}

		// A null result leaves curValue as it was. prevValue moves only on a real change, so it
		// holds the last different reading.
		if(value != null && !value.equals(curValue)) {
			prevValue = curValue;
			curValue = value;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}
	
}
