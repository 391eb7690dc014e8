package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Details of one UI6/UI7 box, read from its device server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoveredUnitDetailsUI6
{
	public String InternalIP;
	public String Server_Relay;
}
