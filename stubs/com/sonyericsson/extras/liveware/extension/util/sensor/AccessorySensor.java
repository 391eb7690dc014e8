// Stand-in for the Sony SmartWatch extension utils (AccessorySensor): one sensor of the watch.
// The Sony host application can't run here, so a registered listener never gets an event.
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensor {

    private final AccessorySensorType mType;
    private AccessorySensorEventListener mListener;

    public AccessorySensor(AccessorySensorType type) {
        mType = type;
    }

    public AccessorySensorType getType() {
        return mType;
    }

    /** Listens for readings sent when the value changes. */
    public void registerInterruptListener(AccessorySensorEventListener listener) throws AccessorySensorException {
        mListener = listener;
    }

    public void unregisterListener() {
        mListener = null;
    }
}
