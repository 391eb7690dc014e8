package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Attribute of a cluster endpoint; id is its number on the box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeRest {
	public int id;
	
	public String name;
	
	public AttributeDefinitionRest definition;
}
