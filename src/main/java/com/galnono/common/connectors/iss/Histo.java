/*
 * Jackson binds the values list of a history answer into Point objects and ignores other
 * properties.
 */
package com.galnono.common.connectors.iss;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of devices/{id}/{param}/histo/{from}/{to}: {"values":[{"date":..,"value":..}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Histo {
    public List<Point> values;
}
