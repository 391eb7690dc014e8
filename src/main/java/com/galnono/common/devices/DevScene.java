/*
 * A scene device with no on/off status, known from construction, and no battery (always -1). It
 * also holds a last-launch timestamp and a string parameter. launchSceneFromUI records an
 * analytics event and asks the connector's ISceneHandler to run the scene, returning false when
 * the connector lacks it. The setters only store values and never notify observers.
 */
package com.galnono.common.devices;

import android.text.format.DateUtils;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.ISceneHandler;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.ResourceIds;

import java.util.Date;
import java.util.LinkedHashMap;

public class DevScene extends IHDevice implements IVoiceControllable {
	protected long lastLaunch = 0;
	protected String sceneParam = "";
	
	/* Constructor */
	public DevScene(IHConnector connector, String systemName) {
		super(connector, systemName);
		setType(DEVTYPE_SCENE);
		setStatusUnknown(false);
	}
	
	/* Fetch the current battery level */
	@Override
	public int getBatteryLevel() {
		return -1;
	}
	
	@Override
	public LinkedHashMap<String,String> getCustomDetails() {
		LinkedHashMap<String,String> details = super.getCustomDetails();
		
		Date lastLaunch = getLastLaunch();
		if(lastLaunch != null) {
			// Formats the launch time relative to now, down to seconds. Times older than a day
			// switch to a date-based form, so the text depends on when details are requested.
			String dateStr = String.valueOf(DateUtils.getRelativeDateTimeString(mIHm.getContext(), lastLaunch.getTime(), DateUtils.SECOND_IN_MILLIS,
					DateUtils.DAY_IN_MILLIS, 262144));
			details.put(mIHm.getContext().getString(ResourceIds.StringIds.menu_lastlaunch), dateStr);
		}
		
		return details;
	}
	
	/* Icons */
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SCENE.list, 0);
	}
	
	/* Fetch the last launch date */
	public Date getLastLaunch() {
		// A timestamp of 0 or below means never launched, and getCustomDetails then omits the
		// entry.
		if(lastLaunch <= 0) return null;
		return new Date(lastLaunch); 
	}
	
	/* Fetch the current scene param */
	public String getSceneParam() {
		return sceneParam;
	}

	/* Launch the scene */
	public boolean launchSceneFromUI() {
		if(checkConnector(ISceneHandler.class)) {
			AnalyticsTracker.getInstance().trackScene(DevScene.this);
			return ((ISceneHandler)mConn).launchScene(this);
		} else {
			return false;
		}
	}
	
	/* Set the last launch date */
	public void setLastLaunch(long lastLaunch) {
		// Milliseconds since the epoch, as passed to new Date in getLastLaunch.
		this.lastLaunch = lastLaunch;
	}
	
	/* Set the parameter needed by the scene */
	public void setSceneParam(String sceneParam) {
		this.sceneParam = sceneParam;
	}
}
