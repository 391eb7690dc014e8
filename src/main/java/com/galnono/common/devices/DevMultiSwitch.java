package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A device whose status is one key of an ordered map of CustomAction values; only the current key
 * is stored, and the action is looked up from it.
 */
public class DevMultiSwitch extends IHDevice {
    
    protected LinkedHashMap<String, CustomAction> availableValues;
    private boolean statusLinkedToAction;
    private boolean sortById;
    private boolean allowUnknownStatus;

    private String curStatusId;


    public DevMultiSwitch(IHConnector connector, String did) {
        super(connector, did);
        statusLinkedToAction = true;
        sortById = true;
        allowUnknownStatus = true;
        curStatusId = null;
        setType(DEVTYPE_ACTUATOR);
    }

    /**
     * Add a possible value.
     * @param statusId Id for the value.
     * @param action Action to launch when it is set
     */
    public void addAvailableValue(String statusId, CustomAction action) {
        // The map is created on the first add, so it stays null until a value is added or set;
        // getStatus handles that null.
        if(availableValues == null)
        {
            availableValues = new LinkedHashMap<String, CustomAction>();
        }
        // Re-adding an existing id replaces its action but keeps its original position, because
        // re-inserting a key does not change LinkedHashMap order.
        availableValues.put(statusId, action);
        setChanged();
        notifyObservers();
    }

    /**
     * Get device's possible values.
     * @return  Available values to set.
     */
    public HashMap<String, CustomAction> getAvailableValues() {
        // Returns the stored map itself, which may be null.
        return availableValues;
    }

    /**
     * Get default device icon.
     */
    @Override
    public int getDefaultDeviceIcon() {
        String defDev = getParam("defaultIcon");
        if(defDev != null && defDev.startsWith("DEV_"))
        {
            return IHMain.listIcon(mIHm.mCurIcons.getDefaultIcon(defDev).list, 0);
        }
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 0);
    }

    /**
     * Get device's current status for this device.
     * @return Current status.
     */
    public CustomAction getStatus() {
        // The lookup is an exact, case-sensitive key match.
        if(availableValues != null && availableValues.get(curStatusId) != null) {
            return availableValues.get(curStatusId);
        }
        else if(curStatusId != null && allowUnknownStatus) {
            // An id with no matching action still yields an action built from the raw id, unless
            // unknown statuses are disabled.
            return new CustomAction("", curStatusId);
        }
        else {
            return null;
        }
    }
    
    public boolean isSortById() {
        return sortById;
    }
    
    public boolean isStatusLinkedToAction() {
        return statusLinkedToAction;
    }
    
    /**
     * Returns false without tracking when the connector does not implement IMultiSwitchHandler.
     */
    protected boolean sendStatusToBox(CustomAction newAction) {
        if(checkConnector(IMultiSwitchHandler.class))
        {
            AnalyticsTracker.getInstance().trackMultiSwitch(this);
            return ((IMultiSwitchHandler)mConn).setMultiSwitchStatus(this, newAction);
        }
        return false;
    }

    /**
     * Set device's possible values.
     * @param values
     */
    public void setAvailableValues(LinkedHashMap<String, CustomAction> values) {
        availableValues = values;
        setChanged();
        notifyObservers();
    }
    
    public void setSortById(boolean isSortById) {
        sortById = isSortById;
    }
    
    /**
     * Set device's current status for this device.
     * @param status.
     */
    public void setStatus(String status) {
        setStatus(status, false);
    }

    /**
     * Set device's current status
     * @param status
     * @param fromUi
     */
    public void setStatus(String status, boolean fromUi) {
        // A UI change is applied directly; any other change needs changedByBox(). A null status,
        // or one that differs from the current one only in letter case, never changes it.
        if(status != null && !status.equalsIgnoreCase(curStatusId) && fromUi) {
            curStatusId = status;
            setChanged();
        }
        else if(status != null && !status.equalsIgnoreCase(curStatusId) && changedByBox()) {
            curStatusId = status;
            setChanged();

        }
        // Also flushes a change marked earlier that was not yet notified.
        if(hasChanged()) {
            notifyObservers();
        }
    }
    
    /**
     * Set the value from UI (not directly into device, but change observer status).
     * @param newAction 
     */
    public void setStatusFromUI(CustomAction newAction) {
        // When the status is not linked to the action, the shown status stays as it is until the
        // box reports a new one.
        if(statusLinkedToAction) setStatus(newAction.getId(), true);
        changedByUI();
        sendStatusToBox(newAction);
    }
    
    public void setStatusLinkedToAction(boolean isLinked) {
        statusLinkedToAction = isLinked;
    }
}
