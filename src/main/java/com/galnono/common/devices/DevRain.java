/*
 * Keeps two rain readings, instant ("rain", DATA_TYPE_RAIN) and accumulated ("rainacc",
 * DATA_TYPE_RAINACC), reachable through the multi-sensor key methods or their own getters and
 * setters. Each setter stores its raw input, converts it with the matching unit and notifies
 * observers when the converted value changes. recomputeValues converts both raw inputs again.
 * getCustomDetails adds a total-rain line to the base details.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;
import com.galnono.common.ResourceIds;

import java.util.LinkedHashMap;

/**
 * Two readings: instant rain (DATA_TYPE_RAIN, key "rain") and accumulated rain (DATA_TYPE_RAINACC,
 * key "rainacc"). Raw values are kept so recomputeValues can convert them again.
 */
public class DevRain extends ADevSensor implements IMultiSensorDevice {
	private Double curInstantRain = null;
	private Double prevInstantRain = null;
	private Double curAccuRain = null;

	private Double rawInstantRain;
	private Double rawAccuRain;
	
	public DevRain(IHConnector connector, String systemName) {
		super(connector, systemName);
		addUnit(Unit.DATA_TYPE_RAIN);
		addUnit(Unit.DATA_TYPE_RAINACC);
	}

	public Double getAccuRain() {
		return curAccuRain;
	}
	
	@Override
	public LinkedHashMap<String,String> getCustomDetails() {
		LinkedHashMap<String,String> details = super.getCustomDetails();
		String unknownLabel = mIHm.getContext().getString(ResourceIds.StringIds.unknown);
		
		Double rainTotal = getAccuRain();
		// Shows the accumulated value followed by a space and the unit's text, or the localized
		// "unknown" label when no total is known.
		String totalRainTxt = (rainTotal != null ? (rainTotal + " " + getUnit(Unit.DATA_TYPE_RAINACC).getValue()) : unknownLabel);
		
		details.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_totalrain), totalRainTxt);

		return details;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_RAIN.list, 0);
	}

	public Double getInstantRain() {
		return curInstantRain;
	}

	@Override
	public String getMultiSensorUnit(String key) {
		// A null key throws NullPointerException; an unrecognized key returns null.
		if(key.equals("rain")) return getUnit(Unit.DATA_TYPE_RAIN).getValue();
		else if(key.equals("rainacc")) return getUnit(Unit.DATA_TYPE_RAINACC).getValue();
		return null;
	}

	@Override
	public Double getMultiSensorValue(String key) {
		if(key.equals("rain")) return getInstantRain();
		else if(key.equals("rainacc")) return getAccuRain();
		else return null;
	}

	public Double getPrevInstantRain() {
		return prevInstantRain;
	}

	@Override
	public String getValueOfUnit(Unit theUnit) {
		int type = theUnit.getCode();

		String value = null;
		
		// Instant rain is formatted to one decimal in the default locale, e.g. 2.36 gives "2.4".
		// Accumulated rain is truncated, e.g. 12.9 gives "12". Other unit codes, or a missing
		// reading, give null.
		switch(type) {
			case Unit.DATA_TYPE_RAIN:
				if(getInstantRain() != null) {
					value = (String.format("%.1f", getInstantRain()));
				}
				break;
			case Unit.DATA_TYPE_RAINACC:
				if(getAccuRain() != null) {
					value = (String.valueOf(getAccuRain().intValue()));
				}
				break;
		}
		return value;
	}
	

	@Override
	protected void recomputeValues() {
		// Each setter notifies separately, so observers can see the new total before the new
		// instant value.
		setAccuRain(rawAccuRain);
		setInstantRain(rawInstantRain);
	}

	public void setAccuRain(Double val) {
		rawAccuRain = val;

		Unit unit = getUnit(Unit.DATA_TYPE_RAINACC);
		if(unit != null) {
			val = unit.convertValue(val);
		}

		if(val != null && !val.equals(curAccuRain)) {
			curAccuRain = val;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}

	public void setInstantRain(Double val) {
		rawInstantRain = val;

		Unit unit = getUnit(Unit.DATA_TYPE_RAIN);
		if(unit != null) {
			val = unit.convertValue(val);
		}

		if(val != null && !val.equals(curInstantRain)) {
			// prevInstantRain moves only on a real change, so it holds the last different instant
			// reading.
			prevInstantRain = curInstantRain;
			curInstantRain = val;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}

	@Override
	public void setMultiSensorStringValue(String key, String value) { }

	@Override
	public void setMultiSensorUnit(String key, String value) {
		// Keys other than "rain" and "rainacc" are ignored.
		if(key.equals("rain")) updateUnitFromBox(Unit.DATA_TYPE_RAIN, value);
		if(key.equals("rainacc")) updateUnitFromBox(Unit.DATA_TYPE_RAINACC, value);
	}

	@Override
	public void setMultiSensorValue(String key, Double value) {
		if(key.equals("rain")) setInstantRain(value);
		if(key.equals("rainacc")) setAccuRain(value);
	}
}
