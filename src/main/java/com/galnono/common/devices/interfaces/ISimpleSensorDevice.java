package com.galnono.common.devices.interfaces;

/**
 * Device holding one sensor value.
 */
public interface ISimpleSensorDevice {

    /**
     * @return Unit of the value.
     */
    String getSensorUnit();

    /**
     * @return The value, or null if unknown.
     */
    Double getSensorValue();

    /**
     * @param unit Unit of the value.
     */
    void setSensorUnit(String unit);

    /**
     * @param value New value.
     */
    void setSensorValue(Double value);
}
