package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevLock;

/**
 * Interface to implement to handle lock commands from the UI.
 */
public interface ILockHandler extends IHConnectorInterface {

    /**
     * Set lock status from UI (not connector).
     * @param dev Lock device to update.
     * @param status New lock status.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setLockStatusFromUI(DevLock dev, boolean status);
}
