package com.galnono.common.connectors.netatmo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of getmeasure (optimized form): {"status":"ok","body":[{beg_time, step_time, value}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoMeasureResponse {
	public String status;
	public List<NetatmoMeasureSerie> body;
}
