/*
 * Models a valve actuator whose Boolean status starts as null. Status reported by the connector
 * goes through setStatus and is stored only when changedByBox() is true. setStatusFromUI stores
 * the status, marks the change as coming from the UI, then forwards it to a connector that
 * implements IValveHandler.
 */
package com.galnono.common.devices;

import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IValveHandler;

public class DevValve extends IHDevice {

    private Boolean curStatus;

    public DevValve(IHConnector conn, String name) {
        super(conn, name);
        setType(DEVTYPE_ACTUATOR);
        curStatus = null;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_VALVE.list, 0);
    }

    public void setStatus(Boolean value) {
        setStatus(value, false);
    }

    public void setStatusFromUI(Boolean value) {
        setStatus(value, true);
        changedByUI();
        sendStatusToBox(value);
    }

    protected boolean sendStatusToBox(Boolean value) {
        if (checkConnector(IValveHandler.class)) {
            AnalyticsTracker.getInstance().trackLock(this);
            return((IValveHandler)mConn).setValveStatusFromUI(this, value);
        }
        return false;
    }

    public void setStatus(Boolean value, boolean fromUI) {
        // Unlike the numeric setters, a null status is accepted here and stored when it differs
        // from the current one.
        if (value != curStatus && fromUI) {
            curStatus = value;
            setChanged();
        } else if (value != curStatus && changedByBox()) {
            curStatus = value;
            setChanged();
        }
        if (hasChanged()) {
            notifyObservers();
        }
    }

    public Boolean getStatus() {
        return curStatus;
    }
}
