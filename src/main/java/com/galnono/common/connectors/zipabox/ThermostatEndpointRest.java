package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Endpoint of a thermostat (map value keyed by role, e.g. "MASTER", "HEATING").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThermostatEndpointRest {
	public String uuid;
}
