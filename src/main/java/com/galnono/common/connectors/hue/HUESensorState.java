package com.galnono.common.connectors.hue;

/**
 * Philips Hue sensor state.
 */
public class HUESensorState {
    /**
     * Primitive fields, so absent values read as 0.0 or false, never null.
     */
    public double temperature;
    public boolean presence;
    public double lightlevel;
}
