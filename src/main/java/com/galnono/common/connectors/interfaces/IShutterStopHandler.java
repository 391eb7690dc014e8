package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevShutter;

/**
 * Interface to implement to stop shutters from the UI.
 */
public interface IShutterStopHandler extends IHConnectorInterface {

    /**
     * Stop a moving shutter.
     * @param dev Shutter device.
     * @return True if action was successful, false if an error occurred.
     */
    boolean stopShutter(DevShutter dev);
}
