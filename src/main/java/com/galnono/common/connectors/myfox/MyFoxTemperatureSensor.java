package com.galnono.common.connectors.myfox;

/**
 * Temperature sensor; lastTemperature in Celsius, null when unknown.
 */
public class MyFoxTemperatureSensor extends MyFoxDevice {
    public Double lastTemperature;
}
