/*
 * Consumption counter with three readings, current, today and total, each with its own unit. Every
 * setter keeps the raw reading and converts it through the matching unit. It stores the result
 * only when that result is non-null and differs, then notifies observers. recomputeValues replays
 * the raw readings through the units. The multi-sensor keys "currentvalue", "todayvalue" and
 * "totalvalue" map onto these readings. The counter type is kept as a text param and mapped to the
 * code constants, and setting that param also picks the default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.IMultiSensorDevice;

public class DevCounter extends ADevSensor implements IMultiSensorDevice {
    /**
     * The codes are the strings "1" to "5", while the param itself holds the words water, gas,
     * electricity, fuel or other.
     */
    public static final String COUNTER_TYPE_WATER = "1";
    public static final String COUNTER_TYPE_GAS = "2";
    public static final String COUNTER_TYPE_ELECTRICITY = "3";
    public static final String COUNTER_TYPE_FUEL = "4";
    public static final String COUNTER_TYPE_OTHER = "5";

    private Double current = null;
    /**
     * Holds the reading from before the last accepted change of current, so it equals the previous
     * distinct value.
     */
    private Double prevCurrent;
    private Double rawCurrent;

    private Double today = null;
    private Double rawToday;

    /**
     * The total is kept as text because, without a unit formula, it is stored exactly as received.
     */
    private String total;
    private String rawTotal;

    public DevCounter(IHConnector conn, String uniqueId) {
        super(conn, uniqueId);
        addUnit(Unit.DATA_TYPE_CONSO_CURRENT);
        addUnit(Unit.DATA_TYPE_CONSO_TODAY);
        addUnit(Unit.DATA_TYPE_CONSO_TOTAL);
    }

    /**
     * Maps the stored word back to its code. A missing param, or any other word including "other",
     * gives COUNTER_TYPE_OTHER.
     */
    public String getCounterType() {
        String typetext = getParam("counterType");
        if(typetext != null) {
            if (typetext.equals("water")) return COUNTER_TYPE_WATER;
            else if (typetext.equals("gas")) return COUNTER_TYPE_GAS;
            else if (typetext.equals("fuel")) return COUNTER_TYPE_FUEL;
            else if (typetext.equals("electricity")) return COUNTER_TYPE_ELECTRICITY;
        }
        return COUNTER_TYPE_OTHER;
    }

    public Double getCurrent() {
        return current;
    }

    @Override public int getDefaultDeviceIcon() {
        // This value is positive only after a counterType param with a known word or after a
        // setDefaultDeviceIcon call.
        if(mDefaultDeviceIcon > 0) return mDefaultDeviceIcon;
        return IHMain.listIcon(mIHm.mCurIcons.CNT_GENERIC_NOW.list, 0);
    }

    @Override
    public String getMultiSensorUnit(String key) {
        if(key.equals("currentvalue"))  return getUnit(Unit.DATA_TYPE_CONSO_CURRENT).getValue();
        if(key.equals("todayvalue"))    return getUnit(Unit.DATA_TYPE_CONSO_TODAY).getValue();
        if(key.equals("totalvalue"))    return getUnit(Unit.DATA_TYPE_CONSO_TOTAL).getValue();

        // Any other key gives null.
        return null;
    }

    @Override
    public Double getMultiSensorValue(String key) {
        if(key.equals("currentvalue"))  return getCurrent();
        if(key.equals("todayvalue"))    return getToday();
        // Gives null if total is null or not numeric text.
        if(key.equals("totalvalue") && getTotal() != null) {
            try { return Double.parseDouble(getTotal()); } catch(NumberFormatException e) { return null; }
        }

        return null;
    }

    public Double getPrevCurrent() {
        return prevCurrent;
    }

    public Double getToday() {
        return today;
    }

    public String getTotal() {
        return total;
    }

    /**
     * String.valueOf turns a reading that is not set yet into the text "null", and any unit code
     * other than the three gives null.
     */
    @Override public String getValueOfUnit(Unit u) {
        String val = null;

        switch(u.getCode()) {
            case Unit.DATA_TYPE_CONSO_CURRENT: val = String.valueOf(getCurrent());   break;
            case Unit.DATA_TYPE_CONSO_TODAY: val = String.valueOf(getToday());     break;
            case Unit.DATA_TYPE_CONSO_TOTAL: val = String.valueOf(getTotal());     break;
        }

        return val;
    }

    @Override protected void recomputeValues() {
        setToday(rawToday);
        setTotal(rawTotal);
        setCurrent(rawCurrent);
    }

    //region --------------- Setter ---------------
    public void setCounterType(String type) {
        // Works as the inverse of getCounterType: "2" stores "gas", while "5" or any unknown code
        // stores "other", which leaves the default icon as it was.
        String typetext = "other";
        if (type.equals(COUNTER_TYPE_WATER)) typetext = "water";
        else if (type.equals(COUNTER_TYPE_GAS)) typetext = "gas";
        else if (type.equals(COUNTER_TYPE_FUEL)) typetext = "fuel";
        else if (type.equals(COUNTER_TYPE_ELECTRICITY)) typetext = "electricity";

        setParam("counterType", typetext);
    }

    public void setCurrent(Double newCurrent) {
        this.rawCurrent = newCurrent;
        Unit u = getUnit(Unit.DATA_TYPE_CONSO_CURRENT);
        if(u != null) newCurrent = u.convertValue(newCurrent);
        // Example: with current at 5.0, setCurrent(5.0) changes nothing, while setCurrent(7.0)
        // moves 5.0 into prevCurrent and stores 7.0. A null result keeps the old reading even
        // though rawCurrent becomes null.
        if(newCurrent != null && !newCurrent.equals(current)) {
            prevCurrent = current;
            current = newCurrent;
            setChanged();
        }
        if(hasChanged()) notifyObservers();
    }

    public void setDefaultDeviceIcon(DefaultIconsTable.DefaultIcon icon) {
        // This icon is used until a counterType param with a known word is set again.
        mDefaultDeviceIcon = IHMain.listIcon(icon.list, 0);
    }

    @Override public void setMultiSensorStringValue(String key, String value) {
    }

    @Override public void setMultiSensorUnit(String key, String value) {
        if(key.equals("currentvalue"))  updateUnitFromBox(Unit.DATA_TYPE_CONSO_CURRENT, value);
        if(key.equals("todayvalue"))    updateUnitFromBox(Unit.DATA_TYPE_CONSO_TODAY, value);
        if(key.equals("totalvalue"))    updateUnitFromBox(Unit.DATA_TYPE_CONSO_TOTAL, value);
    }

    @Override
    public void setMultiSensorValue(String key, Double val) {
        if(key.equals("currentvalue"))  setCurrent(val);
        if(key.equals("todayvalue"))    setToday(val);
        // A double total becomes text, so 1234 is stored as "1234.0".
        if(key.equals("totalvalue"))    setTotal(val == null ? null : String.valueOf(val));
    }

    @Override public void setParam(String key, String value) {
        super.setParam(key, value);
        // Keeps the icon in step with the type, so setCounterType("3") also selects the
        // sensor_current icon.
        if(key.equals("counterType") && value != null) {
            if (value.equals("water")) mDefaultDeviceIcon = DrawableRes.sensor_hum;
            else if (value.equals("gas")) mDefaultDeviceIcon = DrawableRes.sensor_gas;
            else if (value.equals("fuel")) mDefaultDeviceIcon = DrawableRes.sensor_fuel;
            else if (value.equals("electricity")) mDefaultDeviceIcon = DrawableRes.sensor_current;
        }
    }

    public void setPrevCurrent(Double newCurrent) {
        prevCurrent = newCurrent;
    }

    public void setToday(Double newToday) {
        rawToday = newToday;
        Unit u = getUnit(Unit.DATA_TYPE_CONSO_TODAY);
        if(u != null) newToday = u.convertValue(newToday);
        if (newToday != null && !newToday.equals(today)) {
            today = newToday;
            setChanged();
        }
        if(hasChanged()) notifyObservers();
    }

    public void setTotal(String newTotal) {
        try {
            rawTotal = newTotal;
            Unit u = getUnit(Unit.DATA_TYPE_CONSO_TOTAL);
            // Only a unit with a formula converts the total; without one the text stays as given,
            // so "12.50" is not turned into "12.5".
            if(u != null && u.getFormula() != null) {
                // A null or non-numeric total makes Double.valueOf throw before the assignment, so
                // the text is kept unconverted and "n/a" is stored as is.
                newTotal = String.valueOf(u.convertValue(Double.valueOf(newTotal)));
            }
        } catch(Exception ex) {

        }

        if (newTotal != null && !newTotal.equals(total)) {
            total = newTotal;
            setChanged();
        }
        if(hasChanged()) notifyObservers();
    }
    //endregion
}
