// Stand-in for the Sony SmartWatch extension utils (DeviceInfo): one watch known to the host.
package com.sonyericsson.extras.liveware.extension.util.registration;

import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

import java.util.List;

public class DeviceInfo {

    private final List<DisplayInfo> mDisplays;
    private final List<AccessorySensor> mSensors;

    public DeviceInfo(List<DisplayInfo> displays, List<AccessorySensor> sensors) {
        mDisplays = displays;
        mSensors = sensors;
    }

    public List<DisplayInfo> getDisplays() {
        return mDisplays;
    }

    public List<AccessorySensor> getSensors() {
        return mSensors;
    }
}
