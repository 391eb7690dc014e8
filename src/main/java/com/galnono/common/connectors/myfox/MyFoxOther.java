package com.galnono.common.connectors.myfox;

/**
 * Other sensor. modelId tells its kind ("12" smoke, "27" flood, "11" gas, "28" generic alert);
 * state 1 means tripped.
 */
public class MyFoxOther extends MyFoxDevice {
    public String modelId;
    public Integer state;
}
