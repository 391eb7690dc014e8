// Stand-in for the Sony SmartWatch extension utils (AccessorySensorEventListener).
package com.sonyericsson.extras.liveware.extension.util.sensor;

public interface AccessorySensorEventListener {

    void onSensorEvent(AccessorySensorEvent event);
}
