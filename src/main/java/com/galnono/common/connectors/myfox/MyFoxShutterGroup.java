/*
 * Shutter group that carries only the inherited label and groupId.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxShutterGroup extends MyFoxGroup {
}
