/*
 * Adds a dim level to the RGB light and, while mLinkDimToStatus is true, keeps it consistent with
 * on/off status in both directions. setDimValue follows the same UI-or-changedByBox rule as the
 * color. A UI dim of 0 turns the light off and a positive dim turns it on. Switching on sets the
 * dim to 100 when below, and switching off sets it to 0 when above. Dim levels from the UI are
 * sent through the connector's IDimmerHandler.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IDimmerHandler;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class DevRGBLightDim extends DevRGBLight implements IDimmableDevice {
	private static final String TAG = "IH_DevRGBLight";
	/**
	 * Only stored and returned here.
	 */
	private double stepValue = 1.0;
	private boolean mLinkDimToStatus = true;
	private Integer curDimValue = null;
	
	public DevRGBLightDim(IHConnector connector, String systemName) {
		super(connector, systemName);
	} 
	
	@Override
	public Integer getDimValue() {
		return curDimValue;
	}
	
	@Override
	public double getStepValue() {
		return stepValue;
	}
	
	@Override
	public boolean isLinkDimToStatus() {
		return mLinkDimToStatus;
	}
	
	@Override
	public boolean sendDimlevelToBox(Integer scaleTemp) {
		if(checkConnector(IDimmerHandler.class)) {
			AnalyticsTracker.getInstance().trackDimmerAction(DevRGBLightDim.this);
			return (((IDimmerHandler)mConn).setDimmerValue(this, scaleTemp));
		} else {
			return false;
		}
	}

	// Update the dim value
	@Override
	public void setDimValue(Integer value) {
		setDimValue(value, false);
	}
	
	@Override
	public void setDimValue(Integer value, boolean fromUI) {
		if(value == null) return;

		// As with color, a differing UI value always wins, while a box value also needs
		// changedByBox().
		if((!value.equals(curDimValue) && fromUI)) {
			curDimValue = value;
			setChanged();
		} else if ((!value.equals(curDimValue) && changedByBox())) {
			curDimValue = value;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}

	// Get the dim value from the UI
	@Override
	public void setDimValueFromUI(Integer value) {
		setDimValue(value, true);
		if(mLinkDimToStatus) {
			boolean curStatus = getStatus() != null && getStatus();
			// Example: dim is 0 and the light is on, and the UI sends 0, so the light is switched
			// off. If the light is off and the UI sends 30, it is switched on. This calls
			// DevRGBLight's setStatus directly rather than this class's override.
			if(value == 0 && curStatus) super.setStatus(false, true);
			else if(value > 0 && !curStatus) super.setStatus(true, true);
		}
		changedByUI();
		sendDimlevelToBox(value);
	}

	@Override
	public void setLinkDimToStatus(boolean mLinkDimToStatus) {
		this.mLinkDimToStatus = mLinkDimToStatus;
	}

	// Update the status
	@Override
	public void setStatus(Boolean status) {
		setStatus(status, false);
	}
	
	@Override
	public void setStatus(Boolean status, boolean fromUI) {
		super.setStatus(status, fromUI);
		if(mLinkDimToStatus) {
			// Example: switching on at dim 40 calls setDimValue(100, fromUI). Switching off at dim
			// 40 calls setDimValue(0, fromUI). A dim already at 100 or 0 is left alone.
			if(status && (curDimValue == null || curDimValue < 100)) setDimValue(100, fromUI);
			else if(!status && (curDimValue == null || curDimValue > 0)) setDimValue(0, fromUI);
		}
	}

	@Override
	public void setStepValue(double stepValue) {
		this.stepValue = stepValue;
	}

}
