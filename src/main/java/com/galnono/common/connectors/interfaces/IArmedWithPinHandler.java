package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.ASecuritySensor;

/**
 * Interface to implement to arm or disarm security sensors with a PIN code from the UI.
 */
public interface IArmedWithPinHandler extends IHConnectorInterface {

    /**
     * Set armed state of a security sensor, with a PIN code.
     * @param dev Sensor to update.
     * @param armed New armed state.
     * @param pinCode PIN code typed by the user.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setArmed(ASecuritySensor dev, boolean armed, String pinCode);
}
