package com.galnono.common.connectors.eedomus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of login and action calls; success is read as text ("true" or "1").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EedomusResponse {
    public String success;
}
