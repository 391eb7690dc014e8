// Stand-in for the Sony SmartWatch extension utils (AccessorySensorException): a sensor could
// not be set up.
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensorException extends Exception {

    public AccessorySensorException(String message) {
        super(message);
    }
}
