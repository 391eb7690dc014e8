package com.galnono.common.connectors.eedomus;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One chart series; data is a list of [x, y] points.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EedomusSerie {
    public List<EedomusData> data;
}
