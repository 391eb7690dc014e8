package com.galnono.common.connectors.myfox;

/**
 * Light sensor; light is a level, null when unknown.
 */
public class MyFoxLight extends MyFoxDevice {
    public Integer light;
}
