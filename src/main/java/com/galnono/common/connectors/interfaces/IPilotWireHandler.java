package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevPilotWire;

/**
 * Interface to implement to handle pilot wire commands from the UI.
 */
public interface IPilotWireHandler extends IHConnectorInterface {

    /**
     * Send a pilot wire mode.
     * @param dev Pilot wire device.
     * @param mode Id of the mode to set.
     * @return True if action was successful, false if an error occurred.
     */
    boolean commandPilotWire(DevPilotWire dev, String mode);
}
