package com.galnono.common.devices.interfaces;

/**
 * Device measuring the current electric power.
 */
public interface IElecMeterDevice {

    /**
     * @return Current power, or null if unknown.
     */
    Double getCurPower();

    /**
     * @param curPower Current power as read from the box.
     */
    void setCurPower(Double curPower);
}
