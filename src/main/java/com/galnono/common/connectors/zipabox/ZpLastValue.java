package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Logged value of an attribute; cluster is the endpoint uuid, timestamp is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZpLastValue {
	public String cluster;
	
	public String attribute;
	
	public String value;
	
	public long timestamp;
}
