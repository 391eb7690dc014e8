/*
 * Lock actuator whose status is null until it is first set. UI changes update the local status and
 * then go to the connector, while box updates apply only when changedByBox allows them.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ILockHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.analytics.AnalyticsTracker;

public class DevLock extends IHDevice {

	private Boolean curStatus;

	/************************************************************************
	 * Constructor, getters / setters
	 ************************************************************************/

	public DevLock(IHConnector conn, String name) {
		super(conn, name);
		setType(DEVTYPE_ACTUATOR);
		
		curStatus = null;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_LOCK.list, 0);
	}

	public Boolean getStatus() {
		return curStatus;
	}

	/************************************************************************
	 * External commands
	 ************************************************************************/

	protected boolean sendStatusToBox(Boolean status) {
		if (checkConnector(ILockHandler.class)) {
			AnalyticsTracker.getInstance().trackLock(this);
			ILockHandler lockConn = (ILockHandler) mConn;
			// Returns the connector's result; without an ILockHandler connector nothing is sent
			// and false comes back. Analytics is recorded before the send.
			return lockConn.setLockStatusFromUI(this, status);
		} else
			return false;
	}
	
	public void setStatus(Boolean status) {
		// Calls without the flag are treated as box updates.
		setStatus(status, false);
	}

	public void setStatus(Boolean status, boolean fromUI) {
		// A differing status is stored at once for UI calls; box calls also need changedByBox to
		// agree.
		if ((status != curStatus) && (fromUI)) {
			this.curStatus = status;
			setChanged();
		} else if ((status != curStatus) && (changedByBox())) {
			this.curStatus = status;
			setChanged();
		}

		if (hasChanged())
			notifyObservers();
	}

	public void setStatusFromUI(Boolean status) {
		// The local state is set first, so observers see the new status before the connector is
		// called; the send result is not used.
		setStatus(status, true);
		changedByUI();
		sendStatusToBox(status);
	}
}
