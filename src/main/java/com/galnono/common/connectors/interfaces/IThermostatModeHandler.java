package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;

/**
 * Interface to implement to handle thermostat modes from the UI.
 */
public interface IThermostatModeHandler extends IHConnectorInterface {

    /**
     * Set thermostat mode.
     * @param dev Thermostat device.
     * @param mode Mode to set.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setThermostatMode(DevThermostat dev, CustomAction mode);
}
