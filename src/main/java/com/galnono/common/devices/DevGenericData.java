/*
 * Holds one text value for an open data service and notifies observers when it changes; setValue
 * is the only place the value is written, and getValue returns it, starting as null.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Generic open data, stored as a string
 *
 */
public class DevGenericData extends AServiceData {

	final private static String TAG = "IH_" + DevGenericData.class.getSimpleName();

	private String curValue = null;	
	
	/************************************************************************
	 * Getters
	 ************************************************************************/
	
	public DevGenericData(IHConnector conn, String name) {
		super(conn, name);
	}

	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_OPEN_DATA.list, 0);
	}

	/**
	 * @return the curValue
	 */
	public String getValue() {
		return curValue;
	}
	
	/************************************************************************
	 * Setters
	 ************************************************************************/
	
	/**
	 * @param value the curValue to set
	 */
	public void setValue(String value) {
		// Null is ignored and the match ignores case, so "ON" after "on" keeps the stored text and
		// raises no change.
		if ((value != null) && (!value.equalsIgnoreCase(this.curValue))) {
			this.curValue = value;
			setChanged();
		}
		
		if (hasChanged())
			notifyObservers();
	}
	
	

	
	
}
