package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevCamera;

/**
 * Interface to implement to move PTZ cameras from the UI.
 */
public interface ICameraPTZHandler extends IHConnectorInterface {

    /**
     * Move camera.
     * @param dev Camera device.
     * @param direction Direction code.
     */
    void movePTZCamera(DevCamera dev, int direction);

    /**
     * Move camera to a preset position.
     * @param dev Camera device.
     * @param preset Preset number.
     */
    void movePTZPreset(DevCamera dev, int preset);
}
