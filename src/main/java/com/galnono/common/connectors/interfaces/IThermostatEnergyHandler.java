package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;

/**
 * Interface to implement to handle thermostat energy modes from the UI.
 */
public interface IThermostatEnergyHandler extends IHConnectorInterface {

    /**
     * Set thermostat energy mode.
     * @param dev Thermostat device.
     * @param mode Energy mode to set.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setThermostatEnergyMode(DevThermostat dev, CustomAction mode);
}
