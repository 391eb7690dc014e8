package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Room definition (map value keyed by room id).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoomRest {
	public String name;
}
