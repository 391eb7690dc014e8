package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.ResourceIds;
import com.galnono.common.connectors.IHConnector;

/**
 * Class containing events available to achieve some functions on the platform
 *
 */

public class DevEvents extends DevMultiSwitch {

	/**
	 * Default device icon resource id.
	 */
	protected int mDefaultDeviceIcon = ResourceIds.drawable.wid_camera;
	
	/************************************************************************
	 * Constructor
	 ************************************************************************/

	public DevEvents(IHConnector conn, String name) {
		// Inherits the multi-switch actions but treats each one as a trigger.
		super(conn, name);
		setStatusLinkedToAction(false); // Events are triggers, not changing any state, send actions instead of getting back the status
	}

	/************************************************************************
	 * Getters / Setters
	 ************************************************************************/

	@Override
	public int getDefaultDeviceIcon() {
		// Reads the protected field, so a subclass can change the icon by assigning it.
		return mDefaultDeviceIcon;
	}

	/************************************************************************
	 * External commands
	 ************************************************************************/

	@Override
	protected boolean sendStatusToBox(CustomAction status) {
		// Always returns false, and no status is sent from this path.
		return false; // Events are triggers, we won't receive any update on the status
	}
}
