package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.IHDevice;

/**
 * Interface to implement to handle custom actions from the UI.
 */
public interface ICustomActionHandler extends IHConnectorInterface {

    /**
     * Execute custom action on device.
     * @param dev Device to apply value to.
     * @param action Action to execute.
     * @param extra Extra value if needed.
     * @return True if action was successful, false if an error occurred.
     */
    boolean launchCustomAction(IHDevice dev, CustomAction action, String extra);
}
