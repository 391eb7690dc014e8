/*
 * A switch that also carries an ARGB color, a white-channel flag and an auto-turn-on flag. A color
 * from the UI is stored locally, may switch the light on, is marked as a UI change and is sent
 * through the connector's IRGBLightHandler. A color reported by the box is accepted only when
 * changedByBox() allows it. The white-channel flag is exposed as the "whiteChannel" parameter in
 * both getParam and setParam.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IRGBLightHandler;
import com.galnono.common.analytics.AnalyticsTracker;

public class DevRGBLight extends DevSwitch {
	private static final String TAG = "IH_DevRGBLightNoDim";
	private Integer curColorValue = null;
	private boolean mAutoTurnOn = false;
	private boolean mWhiteChannel = false;

	public DevRGBLight(IHConnector connector, String systemName) {
		super(connector, systemName);
	}

	public Integer getColor() {
		return curColorValue;
	}
	
	@Override
	public String getParam(String key) {
		// Reports the flag as the string "true" or "false"; every other key is answered by the
		// superclass.
		if(key != null && key.equals("whiteChannel")) return (mWhiteChannel ? "true" : "false");
		else return super.getParam(key);
	}

	public boolean hasWhiteChannel() {
		return mWhiteChannel;
	}

	public boolean isAutoTurnOn() {
		return mAutoTurnOn;
	}

	protected boolean sendColorValueToBox(Integer color) {
		if(checkConnector(IRGBLightHandler.class)) {
			AnalyticsTracker.getInstance().trackRgb(DevRGBLight.this);

			if(mConn != null) return ((IRGBLightHandler)mConn).setColorValue(this, color);
		}
		return false;
	}
	
	public void setAutoTurnOn(boolean autoTurnOn) {
		mAutoTurnOn = autoTurnOn;
	}
	
	public void setColorARGBValue(Integer argb) {
		setColorARGBValue(argb, false);
	}

	// Update the color value
	public void setColorARGBValue(Integer value, boolean fromUI) {
		if(value == null) return;
		// UI values replace any differing color. Because of short-circuiting, changedByBox() is
		// evaluated only for a differing value that did not come from the UI.
		if((!value.equals(curColorValue) && fromUI)) {
			curColorValue = value;
			setChanged();
		} else if ((!value.equals(curColorValue) && changedByBox())) {
			curColorValue = value;
			setChanged();
		}
		if(hasChanged()) notifyObservers();
	}

	// Get a color value from the UI
	public void setColorValueFromUI(Integer color) {
		setColorARGBValue(color, true);
		// With auto-turn-on, picking a color also sends an "on" status before changedByUI and the
		// color send.
		if(mAutoTurnOn) super.setStatus(true, true);
		changedByUI();
		sendColorValueToBox(color);
	}

	public void setHasWhiteChannel(boolean hasChannel) {
		mWhiteChannel = hasChannel;
	}

	@Override
	public void setParam(String key, String val) {
		if(key != null && val != null) {
			if(key.equals("whiteChannel")) setHasWhiteChannel(val.equals("true"));
		}
		super.setParam(key, val);
	}
	

	@Override
	public void setStatus(Boolean status, boolean fromUI) {
		super.setStatus(status, fromUI);
	}
}
