package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One UI5 box found by the locator.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoveredUnit
{
	public String serialNumber;
	public String name;
	public String ipAddress;
	public String active_server;
}
