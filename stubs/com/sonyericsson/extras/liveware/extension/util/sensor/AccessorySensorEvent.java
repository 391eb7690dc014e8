// Stand-in for the Sony SmartWatch extension utils (AccessorySensorEvent): one sensor reading.
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensorEvent {

    private final float[] mValues;

    public AccessorySensorEvent(float[] values) {
        mValues = values;
    }

    public float[] getSensorValues() {
        return mValues;
    }
}
