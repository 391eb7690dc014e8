/*
 * Holds one Vera device, with its identity fields and its list of state variables. The
 * getDeviceState overloads search that list by variable name, and one of them also matches by
 * service. They return null or a caller-supplied default when nothing matches.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraDevice
{
	public int category_num;
	public String device_type;
	public int id;
	public String invisible;
	public String name;
	public List<VeraDeviceState> states;
	public String altid;
	public int disabled;
	public String id_parent;
	public String ip;
	public String manufacturer;
	public String room;
	public String impl_file;
	public String username;
	public String password;
	public int extra_id;

	@Override
	public VeraDevice clone() {
		VeraDevice newDevice = new VeraDevice();
		newDevice.category_num = category_num;
		newDevice.device_type = device_type;
		newDevice.id = id;
		newDevice.invisible = invisible;
		newDevice.name = name;
		// Only the list reference is copied, so the clone and the original share the same state
		// objects.
		newDevice.states = states;
		newDevice.altid = altid;
		newDevice.disabled = disabled;
		newDevice.id_parent = id_parent;
		newDevice.ip = ip;
		newDevice.manufacturer = manufacturer;
		newDevice.room = room;
		newDevice.impl_file = impl_file;
		newDevice.username = username;
		newDevice.password = password;
		newDevice.extra_id = extra_id;
		return newDevice;
	}
	
	/**
	 * Returns the value of the first state whose variable name matches exactly, ignoring service.
	 * Returns null if there is no match or if states is null.
	 */
	public String getDeviceState(String stateVariable) {
		if(this.states != null) {
			for (VeraDeviceState state : this.states)
			{
				if(state.variable.equals(stateVariable)) 
				{
					return state.value;
				}
			}
		}
		
		return null;
	}
	
	public String getDeviceState(String stateVariable, String defaultValue) {
		String res = this.getDeviceState(stateVariable);
		
		// A matching state whose value is null also yields the default.
		if(res == null) return defaultValue;
		else return res;
	}
	
	public String getDeviceState(String stateVariable, String defaultValue, String service) {
		if(this.states != null) {
			for (VeraDeviceState state : this.states)
			{
				// Both the variable and the service must match exactly, so the same variable under
				// another service is skipped.
				if(state.variable.equals(stateVariable) && state.service.equals(service)) 
				{
					return state.value;
				}
			}
		}
		
		return defaultValue;		
	}

	@Override
	public String toString() {
		// Lists every field, including username and password.
		return "VeraDevice{" +
				"category_num=" + category_num +
				", device_type='" + device_type + '\'' +
				", id=" + id +
				", invisible='" + invisible + '\'' +
				", name='" + name + '\'' +
				", states=" + states +
				", altid='" + altid + '\'' +
				", disabled=" + disabled +
				", id_parent='" + id_parent + '\'' +
				", ip='" + ip + '\'' +
				", manufacturer='" + manufacturer + '\'' +
				", room='" + room + '\'' +
				", impl_file='" + impl_file + '\'' +
				", username='" + username + '\'' +
				", password='" + password + '\'' +
				", extra_id=" + extra_id +
				'}';
	}
}
