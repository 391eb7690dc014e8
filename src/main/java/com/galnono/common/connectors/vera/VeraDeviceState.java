package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a Vera device's states list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VeraDeviceState
{
	public String service;
	public String variable;
	public String value;
}
