package com.galnono.common.connectors.hc2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Entry of /api/panels/event (value history); timestamp is in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2Event {
    public int deviceID;
    public long timestamp;
    public String newValue;
}
