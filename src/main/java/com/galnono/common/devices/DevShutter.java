/*
 * Models a roller shutter actuator that keeps its last known position and forwards stop, pulse and
 * position commands to its connector. The UI entry points log the action, then call the matching
 * send...ToBox method. That method acts only when the connector passes the check for the needed
 * handler interface and the shutter has the matching capability. Position updates go through
 * setPosition, which notifies observers once a change is flagged. Capability flags are read and
 * written as "true"/"false" strings through getParam and setParam, and the inverted flag is loaded
 * from shared preferences at construction.
 */
package com.galnono.common.devices;

import android.preference.PreferenceManager;

import com.galnono.common.AppLog;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IShutterPositionHandler;
import com.galnono.common.connectors.interfaces.IShutterPulseHandler;
import com.galnono.common.connectors.interfaces.IShutterStopHandler;
import com.galnono.common.analytics.AnalyticsTracker;

public class DevShutter extends IHDevice {
	
	private static final String TAG = "IH_DevShutter";

	/**
	 * Capability defaults are stop and positioning allowed and pulse not, until setParam or the
	 * setters change them.
	 */
	private boolean isStopCapable = true;
	private boolean isPulseCapable = false;
	private boolean isDimCapable = true;
    private boolean isInverted = false;
	
	/**
	 * Null until the first accepted position, so callers of getPosition must handle null.
	 */
	private Integer curPosition;

    public static final int SHUTTER_UP = 1;
    public static final int SHUTTER_DOWN = 2;
	
	public DevShutter(IHConnector _conn, String _id) {
		super(_conn, _id);
		setType(DEVTYPE_ACTUATOR);
		curPosition = null;
        // The preference key is the device id plus "_INVERT", and it reads as false when it was
        // never saved.
        setInverted(PreferenceManager.getDefaultSharedPreferences(mIHm.getContext()).getBoolean(_id + "_INVERT", false));
	}

	public boolean isDimCapable() {
		return isDimCapable;
	}
	
	public void doStopFromUI() {
		AppLog.logDebug(TAG, "stop action");
		sendStopToBox();
	}
	
	public void doPulseFromUI(int _value) {
		AppLog.logDebug(TAG, "pulse action: " + _value);
		sendPulseToBox(_value);
	}
	
	public boolean isInverted() {
		return isInverted;
	}

	public boolean isPulseCapable() {
		return isPulseCapable;
	}

	public boolean isStopCapable() {
		return isStopCapable;
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SHUTTER.list, 0);
	}

	@Override
	public String getParam(String _param) {
		if (_param != null) {
			if (_param.equals("isStopCapable")) {
				return isStopCapable() ? "true" : "false";
			}
			if (_param.equals("isPulseCapable")) {
				return isPulseCapable() ? "true" : "false";
			}
			if (_param.equals("isDimCapable")) {
				return isDimCapable() ? "true" : "false";
			}
		}
		return super.getParam(_param);
	}
	
	public Integer getPosition() {
		return curPosition;
	}

	protected boolean sendStopToBox() {
		if (checkConnector(IShutterStopHandler.class) && isStopCapable()) {
			AnalyticsTracker.getInstance().trackShutter(this);
			return ((IShutterStopHandler)mConn).stopShutter(this);
		}
		return false;
	}

	protected boolean sendPulseToBox(int _value) {
		if (checkConnector(IShutterPulseHandler.class) && isPulseCapable()) {
			AnalyticsTracker.getInstance().trackShutter(this);
			return ((IShutterPulseHandler)mConn).pulseShutter(this, _value);
		}
		return false;
	}

	protected boolean sendPositionToBox(Integer _position) {
		// A shutter that is not dim capable accepts only the two end positions: 100 or 0 is sent,
		// while 50 returns false and nothing reaches the connector.
		if (checkConnector(IShutterPositionHandler.class)
                && (isDimCapable || _position.equals(100) || _position.equals(0))) {
			AnalyticsTracker.getInstance().trackShutter(this);
			return ((IShutterPositionHandler)mConn).setShutterPosition(this, _position);
		}
		return false;
	}

	public void setDimCapable(boolean _value) {
		this.isDimCapable = _value;
	}

    public void setInverted(boolean _value) {
        this.isInverted = _value;
    }

	@Override
	public void setParam(String _param, String _value) {
		if ((_param != null) && (_value != null)) {
			if (_param.equals("isStopCapable")) {
				// Any value other than the exact string "true", including "TRUE", clears the flag;
				// every param, matched or not, is then also passed to the superclass.
				setStopCapable(_value.equals("true") ? true : false);
			}
			if (_param.equals("isPulseCapable")) {
				setPulseCapable(_value.equals("true") ? true : false);
			}
			if (_param.equals("isDimCapable")) {
				setDimCapable(_value.equals("true") ? true : false);
			}
		}
		super.setParam(_param, _value);
	}

	public void setPosition(Integer _position) {
		setPosition(_position, false);
	}

	public void setPosition(Integer _position, boolean _force) {
		// A forced update stores any differing value; an unforced one is stored only when
		// changedByBox() returns true.
		if (_position != curPosition) {
			if (_force) {
				curPosition = _position;
				setChanged();
			} else if (changedByBox()) {
				curPosition = _position;
				setChanged();
			}
		}
		
		// Notification tests hasChanged rather than a local flag, so a change set by any earlier
		// call is flushed here too.
		if (hasChanged()) {
			notifyObservers();
		}
	}

	public void setPositionFromUI(Integer _position) {
		AppLog.logDebug(TAG, "New position: " + _position);
		// The local position is forced first so observers see it at once, then the change is
		// marked as coming from the UI and the command is sent; a refused send does not roll the
		// local value back.
		setPosition(_position, true);
		changedByUI();
		sendPositionToBox(_position);
	}

	public void setPulseCapable(boolean _value) {
		this.isPulseCapable = _value;
	}

	public void setStopCapable(boolean _value) {
		this.isStopCapable = _value;
	}
}
