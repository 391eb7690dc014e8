package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevVirtual;

/**
 * Interface to implement to handle virtual device sliders from the UI.
 */
public interface IVirtualHandler extends IHConnectorInterface {

    /**
     * Set a slider value of a virtual device.
     * @param dev Virtual device.
     * @param element Slider element of the device.
     * @param value New slider value.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setVirtualSliderValue(DevVirtual dev, DevVirtual.VirtualElement element, Integer value);
}
