/*
 * Dimmable switch that adds a dim level and a step value to DevSwitch. When mLinkDimToStatus is
 * true, status and level follow each other. Switching on with no level or a level of 0 asks for
 * 100, and switching off asks for 0. A UI level of 0 turns the switch off, and a UI level above 0
 * turns it on. A new level is applied only when the caller passes otherStatusInfluence or
 * changedByBox() returns true. UI changes are sent to the connector after changedByUI().
 */
package com.galnono.common.devices;

import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class DevDimmer extends DevSwitch implements IDimmableDevice {
    private static final String TAG = "IH_DevDimmer";

    private double   stepValue         = 1;
    private boolean  mLinkDimToStatus = true;

    private Integer  curDimValue = null;
	
	public DevDimmer(IHConnector conn, String uniqueId) {
        super(conn, uniqueId);
    }

    @Override public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 1);
    }

    @Override public Integer getDimValue() { return curDimValue; }

    @Override public String getParam(String key) {
        // Exposes the link flag through the generic param interface as the text "true" or "false".
        if(key != null && key.equals("linkDimToStatus")) {
            return isLinkDimToStatus() ? "true" : "false";
        } else {
            return super.getParam(key);
        }
    }

    @Override public double getStepValue() { return stepValue; }

    @Override public boolean isLinkDimToStatus() {
        return mLinkDimToStatus;
    }

	@Override public boolean sendDimlevelToBox(Integer newDimValue) {
        if(checkConnector(IDimmerHandler.class)) {
            AnalyticsTracker.getInstance().trackDimmerAction(this);
            return ((IDimmerHandler)mConn).setDimmerValue(this, newDimValue);
        } else {
            return false;
        }
    }
	
	
	@Override 
	public void setDimValue(Integer newDimValue) {
        setDimValue(newDimValue, false);
    }

    @Override public void setDimValue(Integer newDimValue, boolean otherStatusInfluence) {
        if(newDimValue == null) return;
        // Accepts a new level when the caller forces it, or when changedByBox() reports a change
        // from the box; other new values are dropped.
        if(!newDimValue.equals(curDimValue) &&  otherStatusInfluence) {
            curDimValue = newDimValue;
            setChanged();
        } else if(!newDimValue.equals(curDimValue) && changedByBox()) {
            curDimValue = newDimValue;
            setChanged();
        }
        if(hasChanged()) notifyObservers();
    }

    @Override public void setDimValueFromUI(Integer newDimValue) {
        setDimValue(newDimValue, true);
        if(mLinkDimToStatus) {
            int curStatus = (getStatus() != null && getStatus()) ? 1 : 0;
            // Calls DevSwitch's setStatus directly, so this class's status-to-level linkage does
            // not run again. Example: setting level 40 while the switch is off turns it on and
            // keeps 40.
            if(newDimValue == 0 && curStatus == 1) {
                // Switch off
                super.setStatus(false, true);
            } else if(newDimValue > 0 && curStatus == 0) {
                // Switch on
                super.setStatus(true, true);
            }
        }

        changedByUI();

        sendDimlevelToBox(newDimValue);
    }

    @Override public void setLinkDimToStatus(boolean linkDimToStatus) {
        mLinkDimToStatus = linkDimToStatus;
    }

    @Override public void setParam(String key, String value) {
        if(key != null && value != null && key.equals("linkDimToStatus")) {
            // Any text other than exactly "true" turns the link off, and the param is still passed
            // on to DevSwitch.
            setLinkDimToStatus(value.equals("true"));
        }
        super.setParam(key, value);
    }

    @Override public void setStatus(Boolean newStatus) {
        setStatus(newStatus, false);
    }

    @Override public void setStatus(Boolean newStatus, boolean otherStatusInfluence) {
        super.setStatus(newStatus, otherStatusInfluence);
        // Example: setStatus(true) with a level of 0 asks for 100, but with otherStatusInfluence
        // false that level applies only if changedByBox() is true.
        if(mLinkDimToStatus && newStatus != null) {
            if(newStatus && (curDimValue == null || curDimValue == 0)) {
                setDimValue(100, otherStatusInfluence);
            } else if(!newStatus && (curDimValue == null || curDimValue > 0)) {
                setDimValue(0, otherStatusInfluence);
            }
        }
    }
    
	@Override 
	public void setStepValue(double value) {
        stepValue = value;
    }
}
