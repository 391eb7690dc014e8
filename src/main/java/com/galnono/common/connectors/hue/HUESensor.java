/*
 * Holds one sensor's type, name, model id and nested state as public fields. toString prints them
 * with the name first.
 */
package com.galnono.common.connectors.hue;

/**
 * Philips Hue bridge sensor.
 */
public class HUESensor {
    public String type;
    public String name;
    public String modelid;
    public HUESensorState state;

    @Override
    public String toString() {
        return "HUESensor{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", modelid='" + modelid + '\'' +
                ", state=" + state +
                '}';
    }
}
