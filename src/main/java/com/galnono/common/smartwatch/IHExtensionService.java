/*
 * Smartwatch extension service that registers under EXTENSION_KEY, supplies its registration data
 * through IHRegistrationInformation, and starts Crashlytics reporting when it is created. For each
 * host application it returns a new IHListControl, but only if one of that host's devices has a
 * display whose size matches the size IHListControl supports. In every other case it throws.
 */
package com.galnono.common.smartwatch;

import android.content.Intent;
import android.os.Handler;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.List;

/**
 * Extension service that creates the {@link ControlExtension} instances
 * for the connected smartwatch.
 */
public class IHExtensionService extends ExtensionService {

    /**
     * The log tag for this class.
     */
    public static final String TAG = "IH_SW2ExtensionService";

    /**
     * The extension key.
     */
    public static final String EXTENSION_KEY = "com.galnono.smartwatchext.key";

    /**
     * Creates a control for the remote accessory that is connected
     *
     * @param hostAppPackageName Package name for host application
     * @return the list control, if a display of the host matches the supported size
     */
    @Override
    public ControlExtension createControlExtension(String hostAppPackageName) {

        // The width and height come from IHListControl itself, so the matching below accepts only
        // hosts with a display of the size that control can draw.
        int controlWidth = IHListControl.getSupportedControlWidth(this);
        int controlHeight = IHListControl.getSupportedControlHeight(this);

        HostApplicationInfo applicationInfo = RegistrationAdapter.getHostApplication(this, hostAppPackageName);
        // An unknown host gives null, which skips the search and reaches the exception. Otherwise
        // the first matching display across all of the host's devices ends the search.
        if(applicationInfo != null) {
            List<DeviceInfo> sccompatibleDevices = applicationInfo.getDevices();
            for (DeviceInfo device : sccompatibleDevices) {
                List<DisplayInfo> displays = device.getDisplays();
                for (DisplayInfo dsplInfo : displays) {
                    if(dsplInfo.sizeEquals(controlWidth, controlHeight))
                        return new IHListControl(hostAppPackageName, this, new Handler());
                }
            }
        }

        // Reached when the host is unknown or none of its displays match; the exception is passed
        // to the caller.
        throw new IllegalArgumentException("No control for: " + hostAppPackageName);
    }

    public IHExtensionService() {
        super(EXTENSION_KEY);
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new IHRegistrationInformation(this);
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        // Returning false tells the base service not to keep itself running while an accessory is
        // connected.
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up after the base service's own setup, each time the service is
        // created.
        Fabric.with(this, new Crashlytics());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
