package com.galnono.common.devices.interfaces;

/**
 * Device holding several values, each under a key.
 */
public interface IMultiSensorDevice {

    /**
     * @param key Value key.
     * @return Unit of the value.
     */
    String getMultiSensorUnit(String key);

    /**
     * @param key Value key.
     * @return The value, or null if unknown.
     */
    Double getMultiSensorValue(String key);

    /**
     * Set a value given as text.
     * @param key Value key.
     * @param value New value.
     */
    void setMultiSensorStringValue(String key, String value);

    /**
     * @param key Value key.
     * @param unit Unit of the value.
     */
    void setMultiSensorUnit(String key, String unit);

    /**
     * @param key Value key.
     * @param value New value.
     */
    void setMultiSensorValue(String key, Double value);
}
