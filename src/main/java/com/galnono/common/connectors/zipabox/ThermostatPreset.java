package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Preset (mode) of a thermostat configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThermostatPreset {
	public String name;
}
