// Stand-in for the Sony SmartWatch extension utils (RegistrationAdapter): looks up what a host
// application registered. The Sony host application can't run here, so no host is ever found.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

public final class RegistrationAdapter {

    private RegistrationAdapter() {
    }

    /** Returns null: no host application is installed here. */
    public static HostApplicationInfo getHostApplication(Context context, String hostAppPackageName) {
        return null;
    }
}
