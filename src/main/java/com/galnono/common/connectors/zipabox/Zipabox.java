package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A box of the account (zipabox/list, zipabox/select).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Zipabox {
	public String serial;
	
	public String name;
}
