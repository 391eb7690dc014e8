/*
 * PK_Device, Name, InternalIP and Server_Device are bound as strings, and other locator properties
 * are ignored.
 */
package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One UI6/UI7 box of DiscoverResponseUI6.Devices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoveredUnitUI6
{
	public String PK_Device;
	public String Name;
	public String InternalIP;
	public String Server_Device;
}
