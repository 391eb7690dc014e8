package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One history point; date is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Point {
    public Long date;
    public Double value;
}
