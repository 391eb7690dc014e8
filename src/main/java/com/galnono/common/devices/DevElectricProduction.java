/*
 * Service-type sensor device with a single reading and one unit, registered under the percentage
 * unit code. setValue keeps the raw reading and converts it through that unit. It stores the
 * result only when non-null and different, and moves the old reading into prevValue.
 * recomputeValues replays the raw reading.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Device for electric production sensors.
 */
public class DevElectricProduction extends ADevSensor implements ISimpleSensorDevice {

    private Double curValue  = null;
    private Double prevValue = null;
    private Double rawValue;

    public DevElectricProduction(IHConnector conn, String uniqueId) {
        super(conn, uniqueId);
        addUnit(Unit.DATA_TYPE_PERCENTAGE);
        setType(DEVTYPE_SERVICE);
    }

    @Override public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_ELEC.list, 0);
    }

    public Double getPrevValue() {
        return prevValue;
    }

    @Override public String getSensorUnit() { return getUnit(Unit.DATA_TYPE_PERCENTAGE).getValue();  }

    @Override public Double getSensorValue() { return getValue();  }


    public Double getValue() { return curValue; }

    @Override
    public String getValueOfUnit(Unit u) {
        // Ignores the unit passed in and formats the reading with one decimal in the default
        // locale, so 12.345 gives "12.3"; returns null while no reading is set.
        return getValue() != null ? String.format("%.1f", getValue()) : null;
    }

    @Override protected void recomputeValues() {
        setValue(rawValue);
    }

    public void setPrevValue(Double newValue) {
        prevValue = newValue;
    }

    @Override public void setSensorUnit(String unit) {
        // Unit text from the box updates the single unit stored under the percentage code.
        updateUnitFromBox(Unit.DATA_TYPE_PERCENTAGE, unit);
    }

    @Override public void setSensorValue(Double value) {
        setValue(value);
    }

    public void setValue(Double newValue) {
        this.rawValue = newValue;
        Unit u = getUnit(Unit.DATA_TYPE_PERCENTAGE);
        if(u != null) newValue = u.convertValue(newValue);

        if(newValue != null && !newValue.equals(curValue)) {
            prevValue = curValue;
            curValue = newValue;
            setChanged();
        }
        if(hasChanged()) notifyObservers();
    }
}
