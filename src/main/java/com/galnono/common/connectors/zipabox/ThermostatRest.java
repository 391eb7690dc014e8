package com.galnono.common.connectors.zipabox;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Thermostat definition (map value keyed by thermostat id). config is fetched separately by the
 * connector and stored here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThermostatRest {
	public String uuid;
	
	public String name;
	
	public Map<String, ThermostatEndpointRest> endpoints;
	
	public ThermostatConfig config;
}
