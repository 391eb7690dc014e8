package com.galnono.common;

/**
 * Runtime feature flags.
 */
public class IHConfig {
    /** Writing NFC tags is offered only when the device has NFC (set by IHMain). */
    public static boolean nfcAvailable = false;
}
