package com.galnono.common.common.serializable;

/**
 * Answer of the installer server to "may this device upload its configuration?".
 */
public class ActionAllowedJson {
    public boolean success;
    public boolean allowed;
}
