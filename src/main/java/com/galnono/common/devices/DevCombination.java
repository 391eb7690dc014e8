/*
 * Actuator device with a text label and a status that stays null until first set. Each setter
 * updates its field only when the value differs, marks the device changed and notifies observers.
 * sendPulseToBox records an analytics event and then asks a pulse-capable connector to pulse the
 * device.
 */
package com.galnono.common.devices;

import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPulseHandler;

public class DevCombination extends IHDevice {
	private String mLabel = "";
    private Boolean curStatus;


    public DevCombination(IHConnector conn, String uniqueId) {
        super(conn, uniqueId);
        setType(DEVTYPE_ACTUATOR);
        curStatus = null;
    }

    @Override public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 2);
    }

    public String getLabel() {
    	return mLabel;
    }

    public Boolean getStatus() {
        return curStatus;
    }


    /**
     * Returns false when there is no IPulseHandler connector; otherwise returns the connector's
     * result.
     */
    public boolean sendPulseToBox() {
        if(checkConnector(IPulseHandler.class)) {
            AnalyticsTracker.getInstance().trackPulse(this);
            return ((IPulseHandler)mConn).pulse(this);
        } else {
            return false;
        }
    }

    
    public void setLabel(String label) {
    	if(!mLabel.equals(label)) {
            mLabel = label;
            setChanged();
        }
        // Notifies whenever the change flag is set, which includes a change marked earlier and not
        // yet sent.
        if(hasChanged()) notifyObservers();
    }

    public void setStatus(Boolean newStatus) {
        if(newStatus != curStatus) {
            curStatus = newStatus;
            setChanged();
        }
        if(hasChanged()) notifyObservers();
    }
}
