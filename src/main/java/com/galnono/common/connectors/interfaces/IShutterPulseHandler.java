package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevShutter;

/**
 * Interface to implement to send shutter pulses from the UI.
 */
public interface IShutterPulseHandler extends IHConnectorInterface {

    /**
     * Send a shutter pulse.
     * @param dev Shutter device.
     * @param direction Pulse direction (1 is up).
     * @return True if action was successful, false if an error occurred.
     */
    boolean pulseShutter(DevShutter dev, int direction);
}
