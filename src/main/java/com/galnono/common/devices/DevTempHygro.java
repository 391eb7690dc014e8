/*
 * Models a combined temperature and humidity sensor that keeps two readings, each stored both as
 * received and after conversion by its registered unit. Readings arrive through
 * setTempValue/setHygroValue or through the multi-sensor methods keyed by "temp" and "hygro". Each
 * setter stores the raw reading before converting it, so recomputeValues can replay it after a
 * unit change. Observers are notified whenever the change flag is set, and getValueOfUnit formats
 * the converted values for display.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

public class DevTempHygro extends ADevSensor implements IMultiSensorDevice {

    /**
     * Last readings exactly as passed in, before unit conversion; recomputeValues feeds them back
     * through the setters.
     */
    private Double rawHValue;
    private Double rawTValue;

    public DevTempHygro(IHConnector conn, String name) {
        super(conn, name);
        addUnit(Unit.DATA_TYPE_TEMPERATURE);
        addUnit(Unit.DATA_TYPE_HYGROMETRY);
    }
    
    /**
     * Converted readings returned by the getters; they stay null until a non-null value is first
     * converted.
     */
    private Double curTValue = null;
    private Double curHValue = null;

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_TEMPHYGRO.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // Returns null when the requested unit is neither temperature nor humidity, or when that
        // reading is still null. Temperature keeps one decimal in the default locale (21.46 gives
        // "21.5"), while humidity is truncated (55.9 gives "55").
        String val = null;
        switch(unit.getCode()) {
            case Unit.DATA_TYPE_TEMPERATURE:
                if (getTempValue() != null) {
                    val = String.format("%.1f", getTempValue());
                }
                break;
            case Unit.DATA_TYPE_HYGROMETRY:
                if (getHygroValue() != null) {
                    val = String.valueOf(getHygroValue().intValue());
                }
                break;
            default:
                break;
        }
        return val;
    }

    @Override
    protected void recomputeValues() {
        setTempValue(rawTValue);
        setHygroValue(rawHValue);
    }

    public Double getValue() {
        return curTValue;
    }

    public Double getTempValue() {
        return curTValue;
    }

    public Double getHygroValue() {
        return curHValue;
    }

    public void setHygroValue(Double value) {

        // The raw value is stored even when null, so a later recomputeValues passes null again and
        // leaves curHValue as it is.
        rawHValue = value;
        Unit u = getUnit(Unit.DATA_TYPE_HYGROMETRY);
        if (u != null) {
            value = u.convertValue(value);
        }

        if (value != null && !value.equals(curHValue)) {
            curHValue = value;
            setChanged();
        }
        // This check sits outside the branch above, so observers are also notified when an earlier
        // call left the change flag set.
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public void setTempValue(Double value) {
        rawTValue = value;
        Unit u = getUnit(Unit.DATA_TYPE_TEMPERATURE);
        if (u != null) {
            value = u.convertValue(value);
        }

        if (value != null && !value.equals(curTValue)) {
            curTValue = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    @Override
    public void setMultiSensorStringValue(String sensor, String value) {

    }

    @Override
    public String getMultiSensorUnit(String sensor) {
        // Any sensor key other than the two known ones returns null, and a null key throws from
        // equals.
        if (sensor.equals("temp")) {
            return getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
        } else if (sensor.equals("hygro")) {
            return getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue();
        }
        return null;
    }

    @Override
    public void setMultiSensorUnit(String sensor, String value) {
        if (sensor.equals("temp")) {
            updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, value);
        }
        if (sensor.equals("hygro")) {
            updateUnitFromBox(Unit.DATA_TYPE_HYGROMETRY, value);
        }
    }

    @Override
    public Double getMultiSensorValue(String sensor) {
        if (sensor.equals("temp")) {
            return getTempValue();
        } else if (sensor.equals("hygro")) {
            return getHygroValue();
        }
        return null;
    }

    @Override
    public void setMultiSensorValue(String sensor, Double value) {
        if (sensor.equals("temp")) {
            setTempValue(value);
        }
        if (sensor.equals("hygro")) {
            setHygroValue(value);
        }
    }
}
