/*
 * Socket item that carries only the inherited label and deviceId.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSocket extends MyFoxDevice {
}
