/*
 * Presents a siren as a multi-switch with four modes, keyed by the strings "0" to "3" and labelled
 * OFF, FLASH, SIREN and FLASH+SIREN.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.connectors.IHConnector;

import java.util.LinkedHashMap;

public class DevSiren extends DevMultiSwitch {

    public static String MODE_OFF = "0";
    public static String MODE_FLASH = "1";
    public static String MODE_SIREN = "2";
    public static String MODE_BOTH = "3";

    public DevSiren(IHConnector _conn, String _id) {
        super(_conn, _id);

        // The map set up by the superclass is replaced after super() runs, and LinkedHashMap keeps
        // the modes in insertion order for display.
        availableValues = new LinkedHashMap<String, CustomAction>();
        availableValues.put(MODE_OFF, new CustomAction(MODE_OFF, "OFF"));
        availableValues.put(MODE_FLASH, new CustomAction(MODE_FLASH, "FLASH"));
        availableValues.put(MODE_SIREN, new CustomAction(MODE_SIREN, "SIREN"));
        availableValues.put(MODE_BOTH, new CustomAction(MODE_BOTH, "FLASH+SIREN"));
    }
}
