package com.galnono.common.connectors.myfox;

/**
 * A group item (electric or shutter group).
 */
public class MyFoxGroup extends MyFoxItem {
    public String groupId;
}
