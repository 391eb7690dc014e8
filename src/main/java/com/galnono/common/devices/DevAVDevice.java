/*
 * Represents an audio-video device as an actuator whose status starts known, and reports the TV
 * drawable as its default icon through a protected field.
 */
package com.galnono.common.devices;

import com.galnono.common.DrawableResIds;
import com.galnono.common.connectors.IHConnector;

public class DevAVDevice extends IHDevice {

    protected int mDefaultDeviceIcon = DrawableResIds.wid_tv; // Default icon for this device

    public DevAVDevice(IHConnector conn, String type) {
        super(conn, type);
        setType(DEVTYPE_ACTUATOR);
        setStatusUnknown(false);
    }

    @Override public int getDefaultDeviceIcon() {
        return mDefaultDeviceIcon;
    }
}
