package com.galnono.common.connectors.zibase;

/**
 * Result of a cloud login: the box id ("device"), its access token, the platform host that
 * answered and, when known, the box's local IP address.
 */
public class ZiBaseDiscovered {
	public String device;
	public String token;
	public String platform;
	public String ipadr;
}
