package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevSwitch;

/**
 * Interface to implement to handle switch commands from the UI.
 */
public interface ISwitchHandler extends IHConnectorInterface {

    /**
     * Set switch status.
     * @param dev Switch device to update.
     * @param status New switch status.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setSwitchStatus(DevSwitch dev, boolean status);
}
