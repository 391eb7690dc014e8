package com.galnono.common.connectors.netatmo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Station or relay of devicelist; modules holds the ids of its modules.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoDevice {
	public String _id;
	public String station_name;
	public String module_name;
	public List<String> modules;
	public Place place;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Place {
		public String country;
	}
}
