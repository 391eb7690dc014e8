package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.interfaces.IDimmableDevice;

/**
 * Interface to implement to handle dimmer levels from the UI.
 */
public interface IDimmerHandler extends IHConnectorInterface {

    /**
     * Set dim level.
     * @param dev Dimmable device to update.
     * @param dimValue New dim level.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setDimmerValue(IDimmableDevice dev, int dimValue);
}
