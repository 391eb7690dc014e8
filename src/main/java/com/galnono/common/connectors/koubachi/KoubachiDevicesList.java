package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Answer of user/smart_devices: a JSON array of {"device":{...}} objects.
 */
public class KoubachiDevicesList extends ArrayList<KoubachiDevice> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the first sensor associated with this plant alone, or null when none is.
     */
    public KoubachiDevice findAssociatedDevice(int plantId) {
        for (KoubachiDevice device : this) {
            if (device != null && device.getAssociatedPlantId() == plantId) return device;
        }
        return null;
    }
}
