package com.galnono.common.connectors.netatmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Module of devicelist, attached to the station main_device; type is e.g. "NAModule1" or
 * "NATherm1".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoModule {
	public String _id;
	public String main_device;
	public String module_name;
	public String type;
}
