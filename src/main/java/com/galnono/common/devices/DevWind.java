/*
 * Tracks a wind sensor's speed and direction, fed through the multi-sensor interface under the
 * names "wind" and "winddirection". Speed is stored raw, converted through the wind unit into
 * curValue, and the replaced value moves to prevValue; recomputeValues replays the raw reading so
 * the current unit applies. Direction is kept both as an angle and as a compass label derived from
 * it. Each setter calls notifyObservers when the device is marked changed.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

public class DevWind extends ADevSensor implements IMultiSensorDevice {

    private Double curValue = null;
    /**
     * Unconverted reading as last received, kept so a unit change can reconvert it.
     */
    private Double rawValue;
    private Double curDirectionAngle;
    private Double prevValue = null;
    private String curDirection = null;

    public DevWind(IHConnector conn, String id) {
        super(conn, id);
        addUnit(Unit.DATA_TYPE_WIND);
    }

    private String getDirectionStr(Double angle) {
        final String[] dirs = {"N", "NNE", "NE", "ENE", "E",
                "ESE", "SE", "SSE", "S",
                "SSW", "SW", "WSW", "W",
                "WNW", "NW", "NNW", "N"};
        // Sixteen 22.5-degree sectors, each centred on its label; e.g. 50 / 22.5 = 2.22 rounds to
        // 2, giving "NE". The trailing "N" catches angles from 348.75 up to 360, which round to
        // 16.
        return dirs[(int)Math.round(angle / 22.5)];
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_WIND.list, 0);
    }

    public String getDirection() {
        return curDirection;
    }

    public Double getDirectionAngle() {
        return curDirectionAngle;
    }

    @Override
    public String getMultiSensorUnit(String sensor) {
        if (sensor.equals("wind")) {
            return getUnit(Unit.DATA_TYPE_WIND).getValue();
        }

        if (sensor.equals("winddirection")) {
            // Direction has no unit, so an empty string is returned; unknown sensor names give
            // null.
            return "";
        }

        return null;
    }

    @Override
    public Double getMultiSensorValue(String sensor) {
        if (sensor.equals("wind")) {
            return getValue();
        }

        if (sensor.equals("winddirection")) {
            return getDirectionAngle();
        }

        return null;
    }

    public Double getPrevValue() {
        return prevValue;
    }

    public Double getValue() {
        return curValue;
    }

    @Override
    public String getValueOfUnit(Unit u) {
        // Ignores u and formats the converted value to one decimal, e.g. 3.46 becomes "3.5", using
        // the default locale's decimal separator.
        return getValue() != null ? String.format("%.1f", getValue()) : null;
    }

    @Override
    protected void recomputeValues() {
        // Feeding the raw value back through setValue reapplies the current unit conversion.
        setValue(rawValue);
    }

    public void setDirection(Double newDirection) {
        this.curDirectionAngle = newDirection;
        setDirectionStr(getDirectionStr(newDirection));
    }

    public void setDirectionStr(String newDirection) {
        String oldDir = curDirection;

        if (oldDir == null || !newDirection.equals(oldDir)) {
            this.curDirection = newDirection;
            setChanged();
        }

        if (hasChanged()) notifyObservers();
    }

    @Override
    public void setMultiSensorStringValue(String sensor, String stringValue) {
        // Not implemented
    }

    @Override
    public void setMultiSensorUnit(String sensor, String unitVal) {
        if (sensor.equals("wind")) {
            updateUnitFromBox(Unit.DATA_TYPE_WIND, unitVal);
        }
    }

    @Override
    public void setMultiSensorValue(String sensor, Double newVal) {
        if (sensor.equals("wind")) {
            setValue(newVal);
        }

        if (sensor.equals("winddirection")) {
            setDirection(newVal);
        }
    }

    public void setPrevValue(Double newVal) {
        this.prevValue = newVal;
    }

    public void setValue(Double newValue) {
        this.rawValue = newValue;

        Unit u = getUnit(Unit.DATA_TYPE_WIND);
        if (u != null) {
            newValue = u.convertValue(newValue);
        }

        // Only a real change shifts the old value into prevValue, so a repeated reading does not
        // erase the previous one.
        if (newValue != null && !newValue.equals(curValue)) {
            this.prevValue = curValue;
            this.curValue = newValue;
            setChanged();
        }
        if (hasChanged()) notifyObservers();
    }
}
