/*
 * Models a thermostat actuator that tracks a measured temperature, up to two set points, and the
 * current mode, fan and energy ids chosen from maps of CustomAction entries. Values reported by
 * the connector go through setCurTemp, setSetPoint, setMode, setFan and setEnergy. These overwrite
 * a stored choice only when the caller passes fromUI or changedByBox() is true, then notify
 * observers if the change flag is set. The ...FromUI methods update local state, mark the change
 * as coming from the UI and forward it to the connector when it implements the matching handler
 * interface.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IThermostatEnergyHandler;
import com.galnono.common.connectors.interfaces.IThermostatFanHandler;
import com.galnono.common.connectors.interfaces.IThermostatHandler;
import com.galnono.common.connectors.interfaces.IThermostatModeHandler;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

import java.util.HashMap;

public class DevThermostat extends ADevSensor implements ISimpleSensorDevice {

    private static final String TAG = "IH_DevThermostat";

    // ============================================================
    // Vars
    // ============================================================


    private boolean isTempCapable = true;
    /**
     * The dual set point flag enables index 1 in sendSetPointToBox and makes getCurSetPointIndex
     * return the stored index; the fan and energy flags gate forwarding of those choices to the
     * connector.
     */
    private boolean isDualSetPointsCapable = false;
    private boolean isModeCapable = false;
    private boolean isFanCapable = false;
    private boolean isEnergyCapable = false;

    /**
     * Index 0 is the main set point and index 1 the second one; both start null, and only indices
     * 0 and 1 are accepted by the getters and setters.
     */
    private Double setPoint[] = {null, null};
    private Double curTemp = null;
    private Double rawTemp = null;
    /**
     * Defaults of 9 to 32 with a step of 0.5, exposed through getters and overridable through
     * setParam with the keys "minVal", "maxVal" and "stepVal".
     */
    private Double maxVal = 32.0;
    private Double minVal = 9.0;
    /**
     * Stays null until set; setCurSetPointIndex flags a change only when both the old and the new
     * index are non-null and differ.
     */
    private Integer curSetPointIndex = null;

    /**
     * Ids used as keys into the available... maps; getMode, getFan and getEnergy look them up and
     * return null when the id has no entry.
     */
    private String curModeId = null;
    private String curFan = null;
    private String curEnergy = null;
    private Double mStep = 0.5;

    /**
     * Keyed by action id, so adding an action with an existing id replaces the earlier one.
     */
    private HashMap<String, CustomAction> availableModes;
    private HashMap<String, CustomAction> availableEnergy;
    private HashMap<String, CustomAction> availableFan;

    public DevThermostat(IHConnector conn, String name) {
        super(conn, name);
        addUnit(Unit.DATA_TYPE_TEMPERATURE);
        
        setType(DEVTYPE_ACTUATOR);

        availableModes = new HashMap<String, CustomAction>();
        availableEnergy = new HashMap<String, CustomAction>();
        availableFan = new HashMap<String, CustomAction>();
    }

    // ============================================================
    // Basic overrides
    // ============================================================

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_THERMOSTAT.list, 0);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        // Ignores the unit argument and prints the converted temperature unformatted, so 21.5
        // gives "21.5" and a missing reading gives the text "null".
        return String.valueOf(getCurTemp());
    }

    @Override
    protected void recomputeValues() {
        setCurTemp(rawTemp);
    }

    // ============================================================
    // Params
    // ============================================================


    @Override
    public String getParam(String key) {
        // Only "isDualSetPointsCapable" and "stepVal" are answered here; any other key, including
        // null, goes to the base class.
        if (key != null && key.equals("isDualSetPointsCapable")) {
            return isDualSetPointsCapable() ? "true" : "false";
        } else if (key != null && key.equals("stepVal")) {
            return getStep().toString();
        } else {
            return super.getParam(key);
        }
    }

    @Override
    public void setParam(String key, String value) {
        // A pair with a null key or value is dropped entirely. Numeric keys use Double.parseDouble
        // and Integer.parseInt, so text such as "abc" throws NumberFormatException before the base
        // class sees it. Every accepted pair, known or not, is also passed on to super.setParam.
        if (key != null && value != null) {
            if (key.equals("isDualSetPointsCapable")) {
                setDualSetPointsCapable(value.equals("true"));
            } else if (key.equals("isTempCapable")) {
                setTempCapable(value.equals("true"));
            } else if (key.equals("minVal")) {
                minVal = Double.parseDouble(value);
            } else if (key.equals("maxVal")) {
                maxVal = Double.parseDouble(value);
            } else if (key.equals("stepVal")) {
                setStep(Double.parseDouble(value));
            } else if (key.equals("curSetPointIndex")) {
                setCurSetPointIndex(Integer.parseInt(value));
            }
            super.setParam(key, value);
        }
    }

    // ============================================================
    // Custom ACTIONS
    // ============================================================
    public boolean isModeCapable() {
        return isModeCapable;
    }

    public void setModeCapable(boolean isModeCapable) {
        this.isModeCapable = isModeCapable;
    }

    public boolean isFanCapable() {
        return isFanCapable;
    }

    public void setFanCapable(boolean isFanCapable) {
        this.isFanCapable = isFanCapable;
    }
    
    public boolean isEnergyCapable() {
        return isEnergyCapable;
    }

    public void setEnergyCapable(boolean isEnergyCapable) {
        this.isEnergyCapable = isEnergyCapable;
    }

    public void addAvailableMode(String key, String name) {
        CustomAction action = new CustomAction(key, name);
        availableModes.put(key, action);
    }

    /**
     * Returns the live map, so entries a caller adds or removes change what this device offers.
     */
    public HashMap<String, CustomAction> getAvailableModes() {
        return availableModes;
    }
    
    public void addAvailableFan(String key, String name) {
        CustomAction action = new CustomAction(key, name);
        availableFan.put(key, action);
    }

    public HashMap<String, CustomAction> getAvailableFan() {
        return availableFan;
    }
    
    public void addAvailableEnergy(String key, String name) {
        CustomAction action = new CustomAction(key, name);
        availableEnergy.put(key, action);
    }

    public HashMap<String, CustomAction> getAvailableEnergy() {
        return availableEnergy;
    }


    public CustomAction getEnergy() {
        return availableEnergy.get(curEnergy);
    }

    public CustomAction getFan() {
        return availableFan.get(curFan);
    }
    
    public CustomAction getMode() {
        return availableModes.get(curModeId);
    }

    private boolean sendEnergyToBox(CustomAction value) {
        // The choice is forwarded only when the connector implements the energy handler and the
        // device is energy capable; otherwise false is returned and nothing is tracked.
        if (checkConnector(IThermostatEnergyHandler.class) && isEnergyCapable) {
            AnalyticsTracker.getInstance().trackThermostat(this);
            return((IThermostatEnergyHandler)mConn).setThermostatEnergyMode(this, value);
        }
        return false;
    }

    private boolean sendFanToBox(CustomAction value) {
        if (checkConnector(IThermostatFanHandler.class) && isFanCapable) {
            AnalyticsTracker.getInstance().trackThermostat(this);
            return((IThermostatFanHandler)mConn).setThermostatFanMode(this, value);
        }
        return false;
    }

    private boolean sendModeToBox(CustomAction value) {
        if (checkConnector(IThermostatModeHandler.class)) {
            AnalyticsTracker.getInstance().trackThermostat(this);
            return((IThermostatModeHandler)mConn).setThermostatMode(this, value);
        }
        return false;
    }

    private boolean sendSetPointToBox(int index, Double value) {
        // Index 0 is always eligible and index 1 only on dual set point devices; any other index
        // returns false without contacting the connector.
        if (index == 0 || (index == 1 && isDualSetPointsCapable)) {
            if (checkConnector(IThermostatHandler.class)) {
                AnalyticsTracker.getInstance().trackThermostat(this);
                return((IThermostatHandler)mConn).setThermostatSetPoint(this, index, value);
            }
        }
        return false;
    }


    /* State & calls */

    public Double getCurTemp() {
        return curTemp;
    }

    public Double getSetPoint() {
        return getSetPoint(0);
    }

    public Double getSetPoint(int index) {
        if (index >= 0 && index <= 1) {
            return setPoint[index];
        } else {
            return null;
        }
    }

    public Integer getCurSetPointIndex() {
        // Single set point devices report index 0 whatever was stored, while dual ones may return
        // null if no index was ever set.
        if(isDualSetPointsCapable()){
            return this.curSetPointIndex;
        } else {
            return 0;
        }
    }

    public void setSetPoint(Double value) {
        setSetPoint(value, false);
    }

    public void setSetPoint(Double value, boolean fromUI) {
        setSetPoint(0, value, fromUI);
    }

    public void setSetPoint(int index, Double value) {
        setSetPoint(index, value, false);
    }

    public void setSetPoint(int index, Double value, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting setpoint " + index + " : " + value);
        if (index >= 0 && index <= 1) {
            // A new non-null value is stored when it comes from the UI, or when changedByBox() is
            // true for connector updates; null values and equal values are ignored.
            if (value != null && !value.equals(setPoint[index]) && fromUI) {
                setPoint[index] = value;
                setChanged();
            } else if (value != null && !value.equals(setPoint[index]) && changedByBox()) {
                setPoint[index] = value;
                setChanged();
            }
            // This check sits inside the range check, so an invalid index never notifies, even
            // with a pending change flag.
            if (hasChanged()) {
                notifyObservers();
            }
        }
    }

    public void setCurTemp(Double value) {
        rawTemp = value;
        Unit u = getUnit(Unit.DATA_TYPE_TEMPERATURE);
        if (u != null) {
            value = u.convertValue(value);
        }
        IHUtils.logDebug(TAG, "setting curtemp : " + value);
        if (value != null && !value.equals(curTemp)) {
            curTemp = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public void setCurSetPointIndex(Integer value) {
        // The new index is stored unconditionally, but moving from null or to null does not flag a
        // change by itself: null to 1 is silent, while 0 to 1 notifies.
        if (curSetPointIndex != null && value != null && !curSetPointIndex.equals(value)) {
            setChanged();
        }
        curSetPointIndex = value;
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public void setEnergyFromUI(CustomAction value) {
        IHUtils.logDebug(TAG, "New EnergyMode : " + value.getId());
        setEnergy(value.getId(), true);
        changedByUI();
        // Local state is updated and marked as a UI change before the connector is asked; the
        // boolean result of the send is not used here.
        sendEnergyToBox(value);
    }

    public void setFanFromUI(CustomAction value) {
        IHUtils.logDebug(TAG, "New FanMode : " + value.getId());
        setFan(value.getId(), true);
        changedByUI();
        sendFanToBox(value);
    }

    public void setModeFromUI(CustomAction value) {
        
        IHUtils.logDebug(TAG, "New Mode : " + value.getName());
        // The mode is sent to the connector before local state changes, the reverse of the energy
        // and fan paths.
        sendModeToBox(value);

        setMode(value.getId(), true);
        changedByUI();
    }

    public void setSetPointFromUI(int index, Double value) {
        IHUtils.logDebug(TAG, "New setpoint " + index + " : " + value);
        // An index the connector won't take, such as 1 on a single set point device, is still
        // stored locally, because setSetPoint accepts both indices.
        sendSetPointToBox(index, value);
        setSetPoint(index, value, true);
        changedByUI();
    }

    public void setEnergy(String value) {
        setEnergy(value, false);
    }

    public void setFan(String value) {
        setFan(value, false);
    }

    public void setMode(String value) {
        setMode(value, false);
    }

    public void setEnergy(String value, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting energy : " + value);
        // value must be non-null, since equals is called on it; a repeated value leaves both the
        // state and the change flag as they were.
        if (!value.equals(curEnergy) && fromUI) {
            curEnergy = value;
            setChanged();
        } else if (!value.equals(curEnergy) && changedByBox()) {
            curEnergy = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public void setFan(String value, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting fan : " + value);
        if (!value.equals(curFan) && fromUI) {
            curFan = value;
            setChanged();
        } else if (!value.equals(curFan) && changedByBox()) {
            curFan = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
         }
    }

    public void setMode(String value, boolean fromUI) {
        IHUtils.logDebug(TAG, "setting mode : " + value);
        if (!value.equals(curModeId) && fromUI) {
            curModeId = value;
            setChanged();
        } else if (!value.equals(curModeId) && changedByBox()) {
            curModeId = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public boolean isTempCapable() {
        return isTempCapable;
    }

    public void setTempCapable(boolean isTempCapable) {
        this.isTempCapable = isTempCapable;
    }

    public boolean isDualSetPointsCapable() {
        return isDualSetPointsCapable;
    }

    
    public Double getMinVal(){
        return minVal;
    }
    
    public void setMinVal(Double value) {
        this.minVal = value;
    }
    
    public Double getMaxVal(){
        return maxVal;
    }
    
    public void setMaxVal(Double value) {
        this.maxVal = value;
    }

    public void setDualSetPointsCapable(boolean isDualSetPointsCapable) {
        this.isDualSetPointsCapable = isDualSetPointsCapable;
    }

    public Double getStep() {
        return mStep;
    }

    public void setStep(Double mStep) {
        this.mStep = mStep;
    }

    public void setAvailableModes(HashMap<String, CustomAction> availableModes) {
        this.availableModes = availableModes;
    }

    @Override
    public String getSensorUnit() {
        return getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue();
    }

    @Override
    public void setSensorUnit(String value) {
        updateUnitFromBox(Unit.DATA_TYPE_TEMPERATURE, value);
    }

    @Override
    public void setSensorValue(Double value) {
        setCurTemp(value);
    }

    @Override
    public Double getSensorValue() {
        return getCurTemp();
    }
}
