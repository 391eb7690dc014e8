package com.galnono.common.connectors.myfox;

/**
 * Door/window sensor; stateLabel is "opened" or "closed".
 */
public class MyFoxState extends MyFoxDevice {
    public String stateLabel;
}
