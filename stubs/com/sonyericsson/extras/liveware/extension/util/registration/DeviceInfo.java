// Stand-in for the Sony SmartWatch extension utils (DeviceInfo): one watch known to the host.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.List;

public class DeviceInfo {

    private final List<DisplayInfo> mDisplays;

    public DeviceInfo(List<DisplayInfo> displays) {
        mDisplays = displays;
    }

    public List<DisplayInfo> getDisplays() {
        return mDisplays;
    }
}
