package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Scene definition (map value keyed by scene uuid).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SceneRest {
	public String name;
}
