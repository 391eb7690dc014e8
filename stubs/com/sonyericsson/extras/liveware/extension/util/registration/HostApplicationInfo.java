// Stand-in for the Sony SmartWatch extension utils (HostApplicationInfo): a host application
// and the watches it serves.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.List;

public class HostApplicationInfo {

    private final List<DeviceInfo> mDevices;

    public HostApplicationInfo(List<DeviceInfo> devices) {
        mDevices = devices;
    }

    public List<DeviceInfo> getDevices() {
        return mDevices;
    }
}
