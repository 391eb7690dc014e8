package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Rooms and devices of the system, gathered by the connector and cached as JSON (jsonContent) in
 * its preferences.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Definitions {
    public Room[] rooms;
    public Device[] devices;
    public String jsonContent;
}
