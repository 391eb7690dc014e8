// Stand-in for the Sony SmartWatch extension utils (RegistrationAdapter): looks up what a host
// application registered. The only host here is the SmartWatch 2 host stand-in, while it runs.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

import com.sonymobile.smartconnect.smartwatch2.SmartWatch2Host;

public final class RegistrationAdapter {

    private RegistrationAdapter() {
    }

    /** The host application of that package and its watches, or null when it isn't running. */
    public static HostApplicationInfo getHostApplication(Context context, String hostAppPackageName) {
        SmartWatch2Host host = SmartWatch2Host.get(hostAppPackageName);
        return host != null ? host.getHostApplicationInfo() : null;
    }
}
