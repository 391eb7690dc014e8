package com.galnono.common.devices;

import android.content.Context;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

import java.util.LinkedHashMap;

/**
 * Electricity meter with two readings: current power under DATA_TYPE_ELECTRICITY and total
 * consumption under DATA_TYPE_ELECTRICITYACC. Each reading keeps the raw value as received, the
 * converted current value and the previous distinct value.
 */
public class DevElectricity extends ADevSensor implements IElecMeterDevice, IMultiSensorDevice {

	/* Current wattage */
	protected Double curPower = null;
	
	/* Previous wattage */
	protected Double prevPower;

	/* Current power, as received from box (without any conversion */
	private Double rawCurPower;

	/* Current total consumption */
	private Double curConsoTotal = null;
	private Double prevConsoTotal;
	private Double rawCurConsoTotal;
	
	/************************************************************************
	 * Creator, getters and setters
	 ************************************************************************/

	public DevElectricity(IHConnector conn, String name) {
		super(conn, name);
		// Both units must be registered here, because getMultiSensorUnit and getCustomDetails call
		// getUnit for them without a null check.
		addUnit(Unit.DATA_TYPE_ELECTRICITY);
		addUnit(Unit.DATA_TYPE_ELECTRICITYACC);
	}
	
	/**
	 * curConsoTotal public getter
	 * @return the curConsoTotal
	 */
	public Double getConsoTotal() {
		return curConsoTotal;
	}

	/**
	 * curPower public getter
	 * @return the curPower
	 */
	@Override
	public Double getCurPower() {
		return curPower;
	}
	
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_ELEC.list, 0);
	}
	
	/**
	 * @return the prevConsoTotal
	 */
	public Double getPrevConsoTotal() {
		return prevConsoTotal;
	}

	/**
	 * @return the prevPower
	 */
	public Double getPrevPower() {
		return prevPower;
	}

	/**
	 * @return the rawCurConsoTotal
	 */
	public Double getRawConsoTotal() {
		return rawCurConsoTotal;
	}
	

	/**
	 * @return the rawCurPower
	 */
	public Double getRawCurPower() {
		return rawCurPower;
	}
	
	
	/**
	 * @return the current power or the total consumption as a string, depending on the unit
	 */
	@Override
	public String getValueOfUnit(Unit u) {
		String value = null;
		// Values are truncated to whole numbers, e.g. 1234.9 becomes "1234". An unknown unit code
		// or a missing value yields null.
		switch (u.getCode()) {
		case Unit.DATA_TYPE_ELECTRICITY: 
			if (getCurPower() != null)
				value = String.valueOf(getCurPower().intValue());
			break;
		case Unit.DATA_TYPE_ELECTRICITYACC:
			if (getConsoTotal() != null)
				value = String.valueOf(getConsoTotal().intValue());
			break;
		}
		return value;
	}

	/**
	 * @param rawConso the raw total consumption to set
	 */
	public void setConsoTotal(Double rawConso) {
		// The raw value is stored before conversion, so recomputeValues can apply a changed unit
		// formula to the original reading.
		this.rawCurConsoTotal = rawConso;
		Unit u = getUnit(Unit.DATA_TYPE_ELECTRICITYACC);
		if(u != null) {
			rawConso = u.convertValue(rawConso);
		}
		// A null or equal value leaves current and previous untouched, so prevConsoTotal holds the
		// last different total. For example, 10.0, 10.0, 12.5 leaves previous at 10.0 and current
		// at 12.5.
		if ((rawConso!= null) && (!rawConso.equals(curConsoTotal))) {
			prevConsoTotal = curConsoTotal;
			this.curConsoTotal = rawConso;
			setChanged();
		}
		// Observers are notified whenever the changed flag is set, even if an earlier update set
		// it.
		if (hasChanged())
			notifyObservers();
	}
	
	@Override
	public void setCurPower(Double rawCurPower) {
		// Same flow as setConsoTotal: keep the raw value, convert it with its unit, and update only
		// on a new non-null value.
		this.rawCurPower = rawCurPower;
		Unit u = getUnit(Unit.DATA_TYPE_ELECTRICITY);
		if(u != null) {
			rawCurPower = u.convertValue(rawCurPower);
		}
		if((rawCurPower != null) && (!rawCurPower.equals(curPower))) {
			prevPower = curPower;
			this.curPower = rawCurPower;
			setChanged();
		}
		if (hasChanged())
			notifyObservers();
	}

	/**
	 * @param myPrevConso the prevConsoTotal to set
	 */
	public void setPrevConsoTotal(Double myPrevConso) {
		this.prevConsoTotal = myPrevConso;
	}

	/**
	 * @param myPrevPower the prevPower to set
	 */
	public void setPrevPower(Double myPrevPower) {
		this.prevPower = myPrevPower;
	}

	/************************************************************************
	 * Details
	 ************************************************************************/

	@Override
	public LinkedHashMap<String, String> getCustomDetails() {
		LinkedHashMap<String, String> ret = super.getCustomDetails();
		
		Context c = mIHm.getContext();
		String unknown = c.getString(ResourceIds.string.unknown);

		Double dval = getConsoTotal();
		if(dval != null) {
			String conso =(dval) + " " + getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue();
			ret.put(c.getString(ResourceIds.string.menu_powertotal), conso);
		}

		return ret;
	}

	
	@Override
	protected void recomputeValues() {
		// Re-runs both setters on the stored raw values, so the current values follow the present
		// unit settings.
		setCurPower(this.rawCurPower);
		setConsoTotal(this.rawCurConsoTotal);		
	}
	
	/************************************************************************
	 * IMultiSensorDevice
	 ************************************************************************/

	@Override
	public String getMultiSensorUnit(String key) {
		// Keys are case-sensitive, and any other key yields null.
		if(key.equals("curpower"))
			return getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue();
		if(key.equals(("totalpower")))
			return getUnit(Unit.DATA_TYPE_ELECTRICITYACC).getValue();
		
		return null;
	}

	@Override
	public Double getMultiSensorValue(String key) {
		if(key.equals("curpower"))
			return getCurPower();
		if(key.equals(("totalpower")))
			return getConsoTotal();

		return null;
	}

	@Override
	public void setMultiSensorStringValue(String key, String value) {
		// Nothing
	}

	@Override
	public void setMultiSensorUnit(String key, String unit) {
		if(key.equals("curpower"))
			updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITY, unit);
		if(key.equals(("totalpower")))
			updateUnitFromBox(Unit.DATA_TYPE_ELECTRICITYACC,unit);
	}

	/**
	 * Unknown keys are ignored.
	 */
	@Override
	public void setMultiSensorValue(String key, Double value) {
		if(key.equals("curpower"))
			setCurPower(value);
		if(key.equals(("totalpower")))
			setConsoTotal(value);
	}
}
