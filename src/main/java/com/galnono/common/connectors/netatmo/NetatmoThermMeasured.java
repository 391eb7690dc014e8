package com.galnono.common.connectors.netatmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Last thermostat measure: temperature, set point in effect, and its time in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoThermMeasured {
	public Double temperature;
	public Double setpoint_temp;
	public long time;
}
