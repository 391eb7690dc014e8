// Stand-in for Play services' WearableListenerService: while it runs, the messages that the watch
// sends to the phone node are delivered to onMessageReceived (see WearableNetwork).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        WearableNetwork.serviceCreated(this);
    }

    @Override
    public void onDestroy() {
        WearableNetwork.serviceDestroyed(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when a message arrives from a node. */
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
