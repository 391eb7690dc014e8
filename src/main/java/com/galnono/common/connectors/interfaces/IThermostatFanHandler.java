package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevThermostat;

/**
 * Interface to implement to handle thermostat fan modes from the UI.
 */
public interface IThermostatFanHandler extends IHConnectorInterface {

    /**
     * Set thermostat fan mode.
     * @param dev Thermostat device.
     * @param mode Fan mode to set.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setThermostatFanMode(DevThermostat dev, CustomAction mode);
}
