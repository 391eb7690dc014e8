package com.galnono.common.connectors.myfox;

/**
 * A device item. Also built by the connector for the alarm panel.
 */
public class MyFoxDevice extends MyFoxItem {
    public String deviceId;
}
