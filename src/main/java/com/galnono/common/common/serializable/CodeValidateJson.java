package com.galnono.common.common.serializable;

/**
 * Answer of the installer server to a request it validates (code check, configuration upload).
 */
public class CodeValidateJson {
    public boolean success;
}
