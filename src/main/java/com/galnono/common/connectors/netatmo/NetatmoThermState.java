/*
 * Picks the thermostat set point to show, preferring the ordered set point over the one in effect.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoThermState {
	public NetatmoThermMeasured measured;		// Current values
	public NetatmoSetPoint setpoint;			// Set point in effect
	public NetatmoSetPoint setpoint_order;		// Future or ordered set point
	
	public String getSetPointMode() {
		if(setpoint_order != null && setpoint_order.setpoint_mode != null) return setpoint_order.setpoint_mode;
		
		return setpoint.setpoint_mode;
	}
	
	/**
	 * A temperature of zero or below counts as unset, so the value falls through to the next
	 * source and finally to the measured values.
	 */
	public Double getSetPointTemperature() {
		if(setpoint_order != null && setpoint_order.setpoint_temp > 0) return setpoint_order.setpoint_temp;
		else if(setpoint != null && setpoint.setpoint_temp > 0) return setpoint.setpoint_temp;
		
		return measured.setpoint_temp;
	}
}
