package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Definition of an endpoint attribute: its kind (e.g. "TEMPERATURE", "INTENSITY") and unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeDefinitionRest {
	public String name;
	
	public String unit;
}
