package com.galnono.common.connectors.vera;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One series of lr_dmData. Each point is [timestamp in seconds, value]; numbers are read as Double.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataMineSerie
{
	public List<List<Double>> data;
}
