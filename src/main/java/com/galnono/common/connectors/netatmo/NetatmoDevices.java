package com.galnono.common.connectors.netatmo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * body of devicelist. tokens is not part of the answer: the discovery sets it for the
 * configuration wizard.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoDevices {
	public List<NetatmoDevice> devices;
	public List<NetatmoModule> modules;
	public AuthTokens tokens;
}
