/*
 * Jackson target for a chart answer; only the series list is kept.
 */
package com.galnono.common.connectors.eedomus;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of chart/chart_data.php.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EedomusChart {
    /**
     * Stays null if the answer omits it.
     */
    public List<EedomusSerie> series;
}
