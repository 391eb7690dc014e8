/*
 * Models a UV sensor. setValue stores each reading as received, converts it through the UV unit,
 * keeps the previous converted value and notifies observers when the converted value changes.
 * ISimpleSensorDevice calls map onto setValue, getValue and the UV unit, and recomputeValues
 * replays the raw reading after a unit change.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevUV extends ADevSensor implements ISimpleSensorDevice {
    private Double rawValue;

    public DevUV(IHConnector conn, String name) {
        super(conn, name);
        addUnit(Unit.DATA_TYPE_UV);
    }
    private Double curValue = null;
    private Double prevValue = null;

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_UV.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // The value is shown as a whole number by truncation, so 6.8 gives "6"; the unit argument
        // is not consulted.
        return getValue() != null ? String.valueOf(getValue().intValue()) : null;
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
        Unit u = getUnit(Unit.DATA_TYPE_UV);
        if (u != null) {
            value = u.convertValue(value);
        }
        // prevValue moves only when a non-null converted value differs from the current one, so
        // repeated values and nulls keep it.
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
    public void setSensorUnit(String value) {
        updateUnitFromBox(Unit.DATA_TYPE_UV, value);
    }

    @Override
    public String getSensorUnit() {
        return getUnit(Unit.DATA_TYPE_UV).getValue();
    }

    public Double getPrevValue() {
        return prevValue;
    }

    public void setPrevValue(Double prevVal) {
        prevValue = prevVal;
    }
}
