package com.galnono.common.connectors.netatmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A thermostat set point: mode and temperature (0 when the mode has none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoSetPoint {
	public String setpoint_mode;
	public double setpoint_temp;
}
