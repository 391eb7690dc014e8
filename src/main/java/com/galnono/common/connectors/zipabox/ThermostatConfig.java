package com.galnono.common.connectors.zipabox;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of thermostats/{id}/config; room 0 means no room.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThermostatConfig {
	public String description;
	
	public int room;
	
	public List<ThermostatPreset> presets;
}
