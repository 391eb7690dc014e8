// Stand-in for the Sony SmartWatch extension utils (ExtensionService): the service base class of an
// extension. The Sony host application can't run here, so nothing talks to this service.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {

    protected final String mExtensionKey;

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract boolean keepRunningWhenConnected();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
