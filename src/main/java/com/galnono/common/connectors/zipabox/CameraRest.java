package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Camera definition: snapshot and MJPEG URLs with their credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CameraRest {
	public String name;
	
	public String snapshot;
	
	public String mjpegUrl;
	
	public String username;
	
	public String password;
}
