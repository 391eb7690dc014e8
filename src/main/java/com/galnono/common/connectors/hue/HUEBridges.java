package com.galnono.common.connectors.hue;

import java.util.ArrayList;

/**
 * Answer of the N-UPnP discovery: a JSON array of bridges.
 */
public class HUEBridges extends ArrayList<HUEBridge> {
    private static final long serialVersionUID = 1L;
}
