// Stand-in for the obfuscated Play services WearableListenerService. No Wearable host runs here,
// so nothing binds to the service and no message is ever delivered to a(j).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class o extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when a message arrives from a node. */
    public void a(j messageEvent) {
    }
}
