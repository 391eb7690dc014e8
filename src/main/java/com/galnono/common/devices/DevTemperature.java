/*
 * Models a single temperature sensor. setValue stores the reading as received, converts it through
 * the temperature unit, remembers the previous converted value and notifies observers when the
 * converted value changes. The ISimpleSensorDevice methods delegate to setValue, getValue and the
 * temperature unit, and recomputeValues replays the stored raw reading after a unit change.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevTemperature extends ADevSensor implements ISimpleSensorDevice {

    private Double rawValue;

    public DevTemperature(IHConnector conn, String name) {
        super(conn, name);
        addUnit(Unit.DATA_TYPE_TEMPERATURE);
    }

    private Double curValue = null;
    private Double prevValue = null;

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_TEMP.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // The unit argument is not consulted; the converted value is shown with one decimal in the
        // default locale, so 19.04 becomes "19.0".
        return getValue() != null ? String.format("%.1f", getValue()) : null;
    }

    @Override
    protected void recomputeValues() {
        setValue(rawValue);
    }

    public Double getValue() {
        return curValue;
    }

    public void setValue(Double value) {
        rawValue = value;
        Unit u = getUnit(Unit.DATA_TYPE_TEMPERATURE);
        if (u != null) {
            value = u.convertValue(value);
        }

        // A null or unchanged converted value leaves both curValue and prevValue untouched, so
        // prevValue holds the value from before the last real change unless setPrevValue overwrote
        // it.
        if (value != null && !value.equals(curValue)) {
            prevValue = curValue;
            curValue = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    public void setSensorValue(Double value) {
        setValue(value);
    }

    @Override
    public Double getSensorValue() {
        return getValue();
    }

    @Override
    public void setSensorUnit(String unitValue) {
        updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, unitValue);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
    }

    public Double getPrevValue() {
        return prevValue;
    }

    public void setPrevValue(Double prevValue) {
        this.prevValue = prevValue;
    }
}
