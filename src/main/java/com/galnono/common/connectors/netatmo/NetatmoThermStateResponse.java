/*
 * Jackson binds the status and the thermostat state body, and ignores unknown properties.
 */
package com.galnono.common.connectors.netatmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of getthermstate: {"status":"ok","body":{...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoThermStateResponse {
	public String status;
	public NetatmoThermState body;
}
