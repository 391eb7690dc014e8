package com.galnono.common.connectors.myfox;

/**
 * Gate. index ("one" or "two") is set by the connector to tell the two gate commands apart.
 */
public class MyFoxGate extends MyFoxDevice implements Cloneable {
    public String index;

    /**
     * Field-by-field copy.
     */
    @Override
    public MyFoxGate clone() {
        MyFoxGate gate = new MyFoxGate();
        gate.label = label;
        gate.deviceId = deviceId;
        gate.index = index;
        return gate;
    }
}
