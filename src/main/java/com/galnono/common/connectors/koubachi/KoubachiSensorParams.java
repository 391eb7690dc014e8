package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Inner "sensor" object of the readings: sensor type and its data points.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KoubachiSensorParams {
    public int sensor_type_id;
    public ArrayList<KoubachiDataPoint> data;
}
