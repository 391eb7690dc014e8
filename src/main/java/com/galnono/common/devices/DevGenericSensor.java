/*
 * Stores a sensor reading as text and converts it as a number only when its unit carries a
 * formula; recomputeValues sends the last raw text back through setValue so that a changed unit is
 * applied again.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.IHUtils;

/**
 * Sensor whose value is kept as text. Numeric conversion applies only when the DATA_TYPE_UNKNOWN
 * unit has a formula.
 */
public class DevGenericSensor extends ADevSensor {
	private static final String TAG = "IH_" + DevGenericSensor.class.getSimpleName();

	private String curValue = null;
	private String rawValue;
		
	
	/************************************************************************
	 * Creator, getters / setters
	 ************************************************************************/

	public DevGenericSensor(IHConnector conn, String name) {
		super(conn, name);
		addUnit(Unit.DATA_TYPE_UNKNOWN);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_GENERIC.list, 0);
	}

	/**
	 * @return the curValue
	 */
	public String getValue() {
		return curValue;
	}
	
	
	@Override
	public String getValueOfUnit(Unit u) {
		return getValue();
	}

	@Override
	protected void recomputeValues() {
		setValue(this.rawValue);		
	}

	
	/**
	 * @param rawValue the raw value to set
	 */
	public void setValue(String rawValue) {
		try
		{
			this.rawValue = rawValue;
			Unit u = getUnit(Unit.DATA_TYPE_UNKNOWN);
			if((u != null) && (u.getFormula() != null)) {
				// Commas become dots, so "1,5" parses as 1.5 before the unit converts it; text
				// that does not parse, or null, throws here and is caught below.
				Double dval = Double.valueOf(rawValue.replace(",", "."));
				dval = u.convertValue(dval);
				rawValue = String.valueOf(dval);
			}
		}
		catch(Exception e) {
			// After the warning, the unconverted text goes on to the comparison below.
			IHUtils.logWarn(TAG, "Wrong number format " + rawValue);
		}
		// Null never replaces the current value, and the comparison ignores case.
		if ((rawValue != null) && (!rawValue.equalsIgnoreCase(this.curValue))) {
			this.curValue = rawValue;
			setChanged();
		}
		if (hasChanged())
			notifyObservers();
	}
		
}
