package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevShutter;

/**
 * Interface to implement to handle shutter positions from the UI.
 */
public interface IShutterPositionHandler extends IHConnectorInterface {

    /**
     * Set shutter position.
     * @param dev Shutter to update.
     * @param position New position, 0 to 100.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setShutterPosition(DevShutter dev, Integer position);
}
