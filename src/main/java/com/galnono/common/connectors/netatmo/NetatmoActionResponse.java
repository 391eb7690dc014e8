package com.galnono.common.connectors.netatmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of an action (setthermpoint); status is "ok" on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoActionResponse {
	public String status;
}
