package com.galnono.common.connectors.hue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Philips Hue bridge found by the N-UPnP discovery.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HUEBridge {
    public String id;
    public String internalipaddress;
    public String name;
}
