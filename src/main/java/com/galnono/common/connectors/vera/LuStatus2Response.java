package com.galnono.common.connectors.vera;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of data_request?id=lu_status2. DataVersion and LoadTime are sent back on the next poll so
 * that only changed devices are returned.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LuStatus2Response
{
	public int DataVersion;
	public int LoadTime;
	public int UserData_DataVersion;
	public List<VeraDevice> devices;
}
