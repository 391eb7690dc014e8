/*
 * Jackson binds the status and the body that holds the devices and modules.
 */
package com.galnono.common.connectors.netatmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of devicelist: {"status":"ok","body":{...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoDevicesResponse {
	public String status;
	public NetatmoDevices body;
}
