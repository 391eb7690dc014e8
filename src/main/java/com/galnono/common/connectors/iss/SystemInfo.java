package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /system; id is the system's unique id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemInfo {
    public String id;
}
