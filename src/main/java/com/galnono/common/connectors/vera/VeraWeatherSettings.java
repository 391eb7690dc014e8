package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * weatherSettings of user_data2; tempFormat is "C" or "F".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VeraWeatherSettings
{
	public String tempFormat;
}
