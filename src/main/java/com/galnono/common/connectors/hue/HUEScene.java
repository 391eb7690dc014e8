package com.galnono.common.connectors.hue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Philips Hue bridge scene. active is absent (null) on bridges that do not report it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HUEScene {
    public Boolean active;

    @JsonProperty("name")
    private String name;

    public String getName() {
        return name;
    }
}
