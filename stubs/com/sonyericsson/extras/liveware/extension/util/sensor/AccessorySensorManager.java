// Stand-in for the Sony SmartWatch extension utils (AccessorySensorManager): gives the
// sensors of the watch served by a host application.
package com.sonyericsson.extras.liveware.extension.util.sensor;

import android.content.Context;

public class AccessorySensorManager {

    public AccessorySensorManager(Context context, String hostAppPackageName) {
    }

    /** The sensor of that type name ("Accelerometer", ...). */
    public AccessorySensor getSensor(String typeName) {
        return new AccessorySensor(new AccessorySensorType(typeName));
    }
}
