package com.galnono.common.connectors.hc2;

import java.util.HashMap;

/**
 * Actions a Home Center 2 device accepts, keyed by action name (value: number of arguments).
 */
public class HC2Actions extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
