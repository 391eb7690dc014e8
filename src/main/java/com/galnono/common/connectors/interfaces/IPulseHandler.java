package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.IHDevice;

/**
 * Interface to implement to send pulses from the UI.
 */
public interface IPulseHandler extends IHConnectorInterface {

    /**
     * Send a pulse.
     * @param dev Device to pulse.
     * @return True if action was successful, false if an error occurred.
     */
    boolean pulse(IHDevice dev);
}
