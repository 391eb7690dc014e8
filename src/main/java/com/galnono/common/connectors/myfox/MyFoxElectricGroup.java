/*
 * Electric group that carries only its inherited label and groupId.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxElectricGroup extends MyFoxGroup {
}
