package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of a value change or scene run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZpResponse {
	public boolean success;
}
