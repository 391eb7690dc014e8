/*
 * Jackson fills the devices array, and other top-level properties of the answer are ignored.
 */
package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /devices: {"devices":[...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Devices {
    public Device[] devices;
}
