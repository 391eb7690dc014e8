package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevMultiSwitch;

/**
 * Interface to implement to handle multi-switch values from the UI.
 */
public interface IMultiSwitchHandler extends IHConnectorInterface {

    /**
     * Set multi-switch value.
     * @param dev Multi-switch device to update.
     * @param action Value to select.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setMultiSwitchStatus(DevMultiSwitch dev, CustomAction action);
}
