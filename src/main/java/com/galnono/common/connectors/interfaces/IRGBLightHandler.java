package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevRGBLight;

/**
 * Interface to implement to handle RGB light colors from the UI.
 */
public interface IRGBLightHandler extends IHConnectorInterface {

    /**
     * Set light color.
     * @param dev RGB light to update.
     * @param color New color as an int.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setColorValue(DevRGBLight dev, int color);
}
