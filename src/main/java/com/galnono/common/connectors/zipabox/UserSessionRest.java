package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of user/init and user/login; nonce is the challenge returned by init.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSessionRest {
	public boolean success;
	
	public String nonce;
}
