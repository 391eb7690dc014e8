package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.ASecuritySensor;

/**
 * Interface to implement to arm or disarm security sensors from the UI.
 */
public interface IArmedHandler extends IHConnectorInterface {

    /**
     * Set armed state of a security sensor.
     * @param dev Sensor to update.
     * @param armed New armed state.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setArmed(ASecuritySensor dev, boolean armed);
}
