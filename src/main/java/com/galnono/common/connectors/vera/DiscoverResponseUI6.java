package com.galnono.common.connectors.vera;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the UI6/UI7 device locator.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverResponseUI6
{
	public List<DiscoveredUnitUI6> Devices;
}
