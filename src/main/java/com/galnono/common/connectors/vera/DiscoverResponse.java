package com.galnono.common.connectors.vera;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the UI5 locator (locator_json.php).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverResponse
{
	public List<DiscoveredUnit> units;
}
