/*
 * Base for map devices that carry their content as a JSON object, exchanged through the "data"
 * param; subclasses supply the two icons.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;

import org.json.JSONObject;

public abstract class DevMap extends IHDevice {

	final private static String TAG = "IH_" + DevMap.class.getSimpleName();
	
	protected JSONObject data;

	/************************************************************************
	 * Getters and setters
	 ************************************************************************/
	
	public DevMap(IHConnector conn, String name) {
		super(conn, name);
		// Map devices start with a known status.
		setType(DEVTYPE_MAP);
		setStatusUnknown(false);
	}

	public abstract int getDefaultBottomSheetIcon();

	@Override
	public abstract int getDefaultDeviceIcon();

	public JSONObject getJson() {
		return data;
	}

	/**
	 * Exposes the map data as the "data" param
	 */
	@Override
	public String getParam(String key) {
		if(key != null  && key.equals("data"))
			return String.valueOf(getJson());
		return super.getParam(key);
	}

	public void setJson(JSONObject json) {
		this.data = json;
	}

	/**
	 * Parses the "data" param as JSON map data; invalid JSON is ignored
	 */
	@Override
	public void setParam(String key, String value) {
		if((key != null) && (value != null)) {		
			if(key.equals("data")) {
				try {
					// Text that is not valid JSON leaves the previous object in place.
					data = new JSONObject(value);
				} catch(Throwable e) { 
				}
			}
		}

		// Every param, including "data", is also passed to the parent.
		super.setParam(key, value);
	}

}
