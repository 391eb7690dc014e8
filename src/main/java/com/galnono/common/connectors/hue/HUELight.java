/*
 * Jackson target for one bridge light: its type and name plus a nested state with on, brightness,
 * hue, saturation and reachability, with unknown fields ignored.
 */
package com.galnono.common.connectors.hue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Philips Hue bridge light.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HUELight {
    public String type;
    public String name;
    /**
     * Stays null if the answer carries no state object.
     */
    public State state;

    /**
     * Light state: bri 1-254, hue 0-65535, sat 0-254.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class State {
        public boolean on;
        public int bri;
        public int hue;
        public int sat;
        public boolean reachable;
    }
}
