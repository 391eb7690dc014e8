package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevValve;

/**
 * Interface to implement to handle valve commands from UI.
 */
public interface IValveHandler extends IHConnectorInterface {

    /**
     * Set valve status from UI (not connector).
     * @param dev Valve device to update.
     * @param status New valve status.
     * @return True if action was successful, false if error occurred.
     */
    boolean setValveStatusFromUI(DevValve dev, boolean status);
}
