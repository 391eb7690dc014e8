/*
 * A multi-switch shown with the playlist icon whose status is not tied to its action. Status
 * changes are sent through the connector's IMultiSwitchHandler, and an analytics playlist event is
 * recorded first.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;
import com.galnono.common.analytics.AnalyticsTracker;

public class DevPlaylist extends DevMultiSwitch {
	
	public DevPlaylist(IHConnector connector, String systemName) {
		super(connector, systemName);
		setStatusLinkedToAction(false);
	}
	
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PLAYLIST.list, 0);
	}
	
	@Override
	protected boolean sendStatusToBox(CustomAction value) {
		// Returns false, with no analytics event, when the connector does not implement
		// IMultiSwitchHandler.
		if (checkConnector(IMultiSwitchHandler.class)) {
			AnalyticsTracker.getInstance().trackPlaylist(this);
			return ((IMultiSwitchHandler)mConn).setMultiSwitchStatus(this, value);
		}
		return false;
	}
	
}
