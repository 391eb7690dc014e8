/*
 * Stores a tank level and the level before it. setValue keeps the raw reading, converts it and,
 * when the converted value differs, moves the old value into prevValue and notifies observers.
 * recomputeValues replays the last raw reading so the stored level can be rebuilt under the
 * current unit. A warnLimit param turns low levels into a warning.
 */
package com.galnono.common.devices;

import com.galnono.common.AppLog;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Tank level sensor; its value is converted through the DATA_TYPE_VOLUME unit, registered in the
 * constructor.
 */
public class DevTank extends ADevSensor implements ISimpleSensorDevice {
	
	private final static String TAG = "IH_DevTank";

	private Double curValue = null;
	private Double prevValue = null;
	/**
	 * Last reading before conversion, kept so recomputeValues can apply the unit again.
	 */
	private Double rawValue;
	
	public DevTank(IHConnector _conn, String _id) {
		super(_conn, _id);
		
		addUnit(Unit.DATA_TYPE_VOLUME);
	}

	public Double getPrevValue() {
		return prevValue;
	}
	
	public Double getValue() {
		return curValue;
	}
	
	public boolean isTankWarning() {
		String warnLimitString = getParam("warnLimit");
		if (warnLimitString != null) {
			try {
				// For example, warnLimit "20" gives a warning at 15.0 and also at 20.0, since the
				// test is inclusive; an unparsable limit is logged and yields false.
				double warnLimit = Double.parseDouble(getParam("warnLimit"));

				if (getValue() != null) {
					if (getValue() <= warnLimit) {
						return true;
					}
				}
			} catch (Exception e) {
				AppLog.logWarn(TAG, "error reading double value");
			}
		}
		return false;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_FUEL.list, 0);
	}
	
	public void setPrevValue(Double value) {
		this.prevValue = value;
	}
	
	public void setValue(Double _value) {
		this.rawValue = _value;
		// Without a registered volume unit, the raw value is used unconverted.
		Unit unit = getUnit(Unit.DATA_TYPE_VOLUME);
		if (unit != null) {
			_value = unit.convertValue(_value);
		}
		// A null or unchanged converted value leaves both curValue and prevValue as they are.
		if ((_value != null) && (!_value.equals(curValue))) {
			prevValue = curValue;
			curValue = _value;
			setChanged();
		}
		if (hasChanged()) {
			notifyObservers();
		}
	}
	
	// ISimpleSensorDevice
	
	@Override
	public Double getSensorValue() {
		return getValue();
	}

	@Override
	public void setSensorValue(Double value) {
		setValue(value);
	}

	@Override
	public String getSensorUnit() {
		return getUnit(Unit.DATA_TYPE_VOLUME).getValue();
	}

	@Override
	public void setSensorUnit(String _unit) {
		updateUnitFromBox(Unit.DATA_TYPE_VOLUME, _unit);
	}

	@Override
	protected void recomputeValues() {
		setValue(rawValue);
	}

	@Override
	public String getValueOfUnit(Unit _unit) {
		if (getValue() != null) {
			// One decimal with the default locale's separator, e.g. 12.345 becomes "12.3".
			return String.format("%.1f", getValue());
		}
		return null;
	}
}
