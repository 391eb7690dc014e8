/*
 * Camera item that adds nothing to the label and deviceId it inherits.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxCamera extends MyFoxDevice {
}
