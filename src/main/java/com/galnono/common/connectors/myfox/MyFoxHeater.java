package com.galnono.common.connectors.myfox;

/**
 * Heater: modeLabel is "wired" (pilot wire) or "boiler"; stateLabel is the current state
 * ("on", "off", "eco", "frost", or a thermostat mode).
 */
public class MyFoxHeater extends MyFoxDevice {
    public String modeLabel;
    public String stateLabel;
}
