// Stand-in for the Sony SmartWatch extension utils (RegistrationInformation): what an extension
// tells the host about itself and which watches it supports.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

public abstract class RegistrationInformation {

    public static final int API_NOT_REQUIRED = 0;

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract ContentValues getExtensionRegistrationConfiguration();

    public boolean controlInterceptsBackButton() {
        return false;
    }

    public boolean isDisplaySizeSupported(int width, int height) {
        return false;
    }

    public boolean isSensorSupported(AccessorySensor sensor) {
        return false;
    }

    /** True if no control is required, or a display of one of the host's watches is supported. */
    public boolean isSupportedControlAvailable(Context context, HostApplicationInfo hostInfo) {
        if (getRequiredControlApiVersion() == API_NOT_REQUIRED) {
            return true;
        }
        if (hostInfo == null) {
            return false;
        }
        for (DeviceInfo device : hostInfo.getDevices()) {
            for (DisplayInfo display : device.getDisplays()) {
                if (isDisplaySizeSupported(display.mWidth, display.mHeight)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if no sensor is required, or a sensor of one of the host's watches is supported. */
    public boolean isSupportedSensorAvailable(Context context, HostApplicationInfo hostInfo) {
        if (getRequiredSensorApiVersion() == API_NOT_REQUIRED) {
            return true;
        }
        if (hostInfo == null) {
            return false;
        }
        for (DeviceInfo device : hostInfo.getDevices()) {
            for (AccessorySensor sensor : device.getSensors()) {
                if (isSensorSupported(sensor)) {
                    return true;
                }
            }
        }
        return false;
    }
}
