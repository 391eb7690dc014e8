package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * DEV_INTENSITY
 *
 */
public class DevIntensity extends ADevSensor implements ISimpleSensorDevice {
	
	/* Current intensity */
	protected Double curIntensity = null;
	
	/* Previous intensity */
	protected Double prevIntensity;

	/* Current intensity, as received from box (without any conversion */
	private Double rawCurIntensity;
	

	/************************************************************************
	 * Getters and setters
	 ************************************************************************/

	public DevIntensity(IHConnector conn, String name) {
		super(conn, name);
		// This unit backs both the sensor unit and value conversion, and getSensorUnit relies on
		// it being registered.
		addUnit(Unit.DATA_TYPE_INTENSITY);
	}
	
	/**
	 * @return the curIntensity
	 */
	public Double getCurIntensity() {
		return curIntensity;
	}
	
	/**
	 * @return the default icon res type
	 */
	@Override
	public int getDefaultDeviceIcon() {
		// Shares the electricity device icon list.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_ELEC.list, 0);
	}
	
	/**
	 * @return the prevIntensity
	 */
	public Double getPrevIntensity() {
		return prevIntensity;
	}
	
	/**
	 * @return the rawCurIntensity
	 */
	public Double getRawCurIntensity() {
		return rawCurIntensity;
	}
	
	@Override
	public String getSensorUnit() {
		return getUnit(Unit.DATA_TYPE_INTENSITY).getValue();
	}
	
	@Override
	public Double getSensorValue() {
		return getCurIntensity();
	}
	
	@Override
	public String getValueOfUnit(Unit u) {
		String value = null;
		if(getCurIntensity() != null)
			value = String.valueOf(getCurIntensity().intValue());
		return value;
	}
	
	@Override
	protected void recomputeValues() {
		// Reconverts the stored raw reading, so the current value follows the present unit
		// settings.
		setCurIntensity(this.rawCurIntensity);		
	}

	
	/**
	 * @param myPrevIntensity the prevIntensity to set
	 */
	public void setPrevIntensity(Double myPrevIntensity) {
		this.prevIntensity = myPrevIntensity;
	}
	
	@Override
	public void setSensorUnit(String unit) {
		this.updateUnitFromBox(Unit.DATA_TYPE_INTENSITY, unit);
	}
	
	@Override
	public void setSensorValue(Double value) {
		setCurIntensity(value);
	}

	/**
	 * @param rawCurIntensity the raw intensity to set
	 */
	public void setCurIntensity(Double rawCurIntensity) {
		// The raw value is stored unconverted. Previous moves only when a new non-null value
		// differs; for example, 1.0, 1.0, 2.0 leaves previous at 1.0 and current at 2.0.
		this.rawCurIntensity = rawCurIntensity;
		Unit u = getUnit(Unit.DATA_TYPE_INTENSITY);
		if(u != null) {
			rawCurIntensity = u.convertValue(rawCurIntensity);
		}
		if ((rawCurIntensity != null) && (!rawCurIntensity.equals(curIntensity))) {
			prevIntensity = curIntensity;
			this.curIntensity = rawCurIntensity;
			setChanged();
		}
		if (hasChanged())
			notifyObservers();
	}

	

}
