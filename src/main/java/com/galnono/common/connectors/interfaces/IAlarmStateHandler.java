package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevAlarmState;

/**
 * Interface to implement to handle alarm panel state changes from the UI.
 */
public interface IAlarmStateHandler extends IHConnectorInterface {

    /**
     * Set alarm state.
     * @param dev Alarm device to update.
     * @param action New alarm state.
     * @param pinCode PIN code if needed, else null.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setAlarmStateStatus(DevAlarmState dev, CustomAction action, String pinCode);
}
