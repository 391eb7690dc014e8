package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.IHDevice;

/**
 * Interface to implement to acknowledge security alerts from the UI.
 */
public interface IAckableAlertHandler extends IHConnectorInterface {

    /**
     * Acknowledge the alert of a device.
     * @param dev Device whose alert is acknowledged.
     * @return True if action was successful, false if an error occurred.
     */
    boolean sendAckAlert(IHDevice dev);
}
