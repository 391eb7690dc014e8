package com.galnono.common.connectors.netatmo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A block of measures: beg_time (seconds) of the first one, step_time (seconds) between two, and
 * one list of values per time step.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetatmoMeasureSerie {
	public long beg_time;
	public long step_time;
	public List<List<Double>> value;
}
