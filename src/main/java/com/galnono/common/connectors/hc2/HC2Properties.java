package com.galnono.common.connectors.hc2;

/**
 * Properties of a Home Center 2 device, read like a status map (see HC2Status.getValue).
 */
public class HC2Properties extends HC2Status {
    private static final long serialVersionUID = 1L;
}
