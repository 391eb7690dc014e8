package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One dataMine channel of lr_dmList: the channel Id records Variable of Vera device Device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataMineItem
{
	public int Id;
	public int Device;
	public String Variable;
}
