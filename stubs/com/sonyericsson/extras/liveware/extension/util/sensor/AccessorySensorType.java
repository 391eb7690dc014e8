// Stand-in for the Sony SmartWatch extension utils: the type of a watch sensor.
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensorType {

    private final String mName;

    public AccessorySensorType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
