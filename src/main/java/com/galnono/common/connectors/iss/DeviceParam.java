package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One parameter of a device: key, value, optional unit, and whether its history can be graphed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceParam {
    public String key;
    public String value;
    public String unit;
    public boolean graphable;
}
