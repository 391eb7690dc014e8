package com.galnono.common.connectors;

import java.util.ArrayList;

/**
 * The errors collected while the connectors were (re)loaded, shown to the user afterwards.
 */
public class ConnectorErrors extends ArrayList<ConnectorError> {
    private static final long serialVersionUID = 1L;
}
