/*
 * Models an on/off switch that can also report electrical power. Status changes from the box or
 * the UI pass through setStatus, which notifies observers once a change is flagged.
 * setStatusFromUI also forwards the command when the connector passes the ISwitchHandler check.
 * The power reading is exposed through the electricity-meter methods and, by delegation, as the
 * simple sensor value and unit.
 */
package com.galnono.common.devices;

import android.preference.PreferenceManager;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IPulseHandler;
import com.galnono.common.connectors.interfaces.ISwitchHandler;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

public class DevSwitch extends IHDevice implements IElecMeterDevice, ISimpleSensorDevice {

	private boolean toggle;
	/**
	 * Control defaults are toggle control and actions allowed and pulse not.
	 */
	private boolean toggleControl = true;
	private boolean pulseable = false;
	private boolean actionnable = true;

	/**
	 * Null until a status is accepted, so callers of getStatus must handle null.
	 */
	private Boolean curStatus;

	// Electricity meter data:
	private String energyUnit;		// unit
	private Double energyValue;		// current state

	public DevSwitch(IHConnector _conn, String _id) {
		super(_conn, _id);
		setType(DEVTYPE_ACTUATOR);
		this.curStatus = null;
		// The power unit starts as "W" and the power value as null until the first reading.
		this.energyUnit = "W";
		this.energyValue = null;

		// The preference key is the id plus "_TOGGLE", so a switch that was never configured
		// counts as a toggle.
		setToggle(PreferenceManager.getDefaultSharedPreferences(mIHm.getContext()).getBoolean(_id + "_TOGGLE", true));
	}
	
	public boolean isActionnable() {
		return actionnable;
	}

	public boolean isToggle() {
		return toggle;
	}

	public boolean isToggleControl() {
		return toggleControl;
	}
	
	public boolean isPulseable() {
		return pulseable;
	}
	
	public boolean sendPulseToBox() {
		if (checkConnector(IPulseHandler.class)) {
			AnalyticsTracker.getInstance().trackPulse(this);
			return ((IPulseHandler)mConn).pulse(this);
		}
		return false;
	}
	
	protected boolean sendStatusToBox(Boolean _value) {
		if (checkConnector(ISwitchHandler.class)) {
			AnalyticsTracker.getInstance().trackSwitch(this);
			return ((ISwitchHandler)mConn).setSwitchStatus(this, _value);
		}
		return false;
	}
	
	public void setActionnable(boolean _value) {
		this.actionnable = _value;
	}

	public void setPulseable(boolean _value) {
		this.pulseable = _value;
	}

	public void setToggle(boolean _value) {
		this.toggle = _value;
	}

	public void setToggleControl(boolean _value) {
		this.toggleControl = _value;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SWITCH.list, 1);
	}
	
	public Boolean getStatus() {
		return this.curStatus;
	}

	public void setStatus(Boolean _status) {
		setStatus(_status, false);
	}

	public void setStatus(Boolean _status, boolean _force) {
		// Forced updates always store a differing status; unforced ones are stored only when
		// changedByBox() returns true.
		if (_status != curStatus) {			
			if (_force) {
				curStatus = _status;
				setChanged();
			} else if (changedByBox()) {
				curStatus = _status;
				setChanged();
			}
		}

		if (hasChanged()) {
			notifyObservers();
		}
	}

	public void setStatusFromUI(Boolean _status) {
		// When isSetStatusOnUI() is false, the local status is left for the box to confirm, yet
		// the command is still sent.
		if (isSetStatusOnUI()) {
			setStatus(_status, true);
		}
		changedByUI();
		sendStatusToBox(_status);
	}
	
	/*
	 ************************************************************************************************
	 * Methods added to implement Electricity interface
	 *
	 ************************************************************************************************
	 */
	
	@Override
	public void setCurPower(Double value) {
		// While the stored value is null, every call marks a change, even one passing null;
		// otherwise only an unequal value does, e.g. 40.0 then 40.0 notifies once.
		if ((this.energyValue == null) || (!this.energyValue.equals(value))) {
			this.energyValue = value;
			setChanged();
		}
		if (hasChanged()) {
			notifyObservers();
		}
	}
	
	@Override
	public Double getCurPower() {
		return this.energyValue;
	}
	
	public String getEnergyUnit() {
		return this.energyUnit;
	}	
	
	public void setEnergyUnit(String value) {
		this.energyUnit = value;
	}

	/**
	 * The sensor view is the power view: the sensor value and unit read and write the same two
	 * fields.
	 */
	@Override
	public Double getSensorValue() {
		return getCurPower();
	}

	@Override
	public void setSensorValue(Double value) {
		setCurPower(value);
	}

	@Override
	public String getSensorUnit() {
		return getEnergyUnit();
	}

	@Override
	public void setSensorUnit(String _unit) {
		setEnergyUnit(_unit);
	}
}
