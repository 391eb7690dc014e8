/*
 * Shutter item that carries just the inherited label and deviceId.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxShutter extends MyFoxDevice {
}
