package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevThermostat;

/**
 * Interface to implement to handle thermostat set points from the UI.
 */
public interface IThermostatHandler extends IHConnectorInterface {

    /**
     * Set a thermostat set point.
     * @param dev Thermostat device.
     * @param index Set point index (0, or 1 for the second set point of dual set point devices).
     * @param setPoint New set point value.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setThermostatSetPoint(DevThermostat dev, int index, Double setPoint);
}
