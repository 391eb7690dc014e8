package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Noise sensor with a single value on the DATA_TYPE_NOISE unit; the previous value is kept for
 * comparison.
 */
public class DevNoise extends ADevSensor implements ISimpleSensorDevice {
    private Double curValue;
    private Double prevValue;

    /**
     * Unconverted reading, so recomputeValues can apply the unit conversion again when the unit
     * changes.
     */
    private Double rawValue;

    public DevNoise(IHConnector ihconn, String did) {
        super(ihconn, did);
        curValue = null;
        prevValue = null;
        addUnit(Unit.DATA_TYPE_NOISE);
    }

    /**
     * Get default device icon.
     */
    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_NOISE.list, 0);
    }
    
    /**
     * Get device previous value.
     *
     * @return previous value
     */
    public Double getPrevValue() {
        return prevValue;
    }
    
    @Override
    public String getSensorUnit() {
        return getUnit(Unit.DATA_TYPE_NOISE).getValue();
    }
    
    @Override
    public Double getSensorValue() {
        return getValue();
    }
    
    /**
     * Get device current value.
     *
     * @return current value
     */
    public Double getValue() {
        return curValue;
    }
    
    @Override
    public String getValueOfUnit(Unit u) {
        // Shows only the integer part: 54.8 is shown as "54". The unit argument is ignored.
        return ((getValue() != null) ? String.valueOf(getValue().intValue()) : null);
    }
    
    @Override
    protected void recomputeValues() {
        setValue(rawValue);
    }
    
    /**
     * Set device previous value.
     *
     * @param pValue previous value.
     */
    public void setPrevValue(Double pValue) {
        prevValue = pValue;
    }
    
    @Override
    public void setSensorUnit(String unitName) {
        updateUnitFromBox(Unit.DATA_TYPE_NOISE, unitName);
    }
    
    @Override
    public void setSensorValue(Double value) {
        setValue(value);
    }
    
    /**
     * Set device current value and update previous value accordingly.
     *
     * @param value new device value.
     */
    public void setValue(Double value) {
        rawValue = value;
        Unit tmpUnit = getUnit(Unit.DATA_TYPE_NOISE);
        // Conversion happens before the comparison, so change detection works in display units.
        if(tmpUnit != null) value = tmpUnit.convertValue(value);
        
        // Update previous/current values.
        if(value != null && !value.equals(curValue)) {
            prevValue = curValue;
            curValue  = value;
            setChanged();
        }
        if(hasChanged()) {
            notifyObservers();
        }
    }
    
}
