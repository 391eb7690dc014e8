/*
 * Jackson binds the series list, where each series holds its timestamp and value pairs as Double
 * lists.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of data_request?id=lr_dmData.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataMineValuesResponse
{
	public List<DataMineSerie> series;
}
