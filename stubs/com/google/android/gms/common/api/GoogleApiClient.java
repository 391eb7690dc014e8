// Stand-in for Play services' GoogleApiClient. Of Play services only the Wearable network runs
// here (com.google.android.gms.wearable.WearableNetwork): a client with the Wearable API connects
// and tells its connection callbacks; any other client reports SERVICE_MISSING to its failure
// listeners. Both come later, on the main thread, as Play services does; blockingConnect answers
// at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private boolean wearable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            // Any API other than Wearable.API is dropped here; the builder keeps only whether that
            // one was added.
            wearable |= api == com.google.android.gms.wearable.Wearable.API;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, wearable);
        }
    }

    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final boolean wearable;
    private boolean connected;

    private GoogleApiClient(Context context, boolean wearable) {
        this.context = context;
        this.wearable = wearable;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // isConnected turns true here before onConnected runs, whereas Play services reports
        // connecting until the connection callbacks fire.
        connected = wearable;
        final List<OnConnectionFailedListener> listeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
        final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (wearable) {
                    for (ConnectionCallbacks callback : connectionCallbacks) {
                        callback.onConnected(null);
                    }
                    return;
                }
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                for (OnConnectionFailedListener listener : listeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    /** Drops connection reports not yet delivered. */
    public void disconnect() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connecting is never pending: connect settles the state at once. */
    public boolean isConnecting() {
        return false;
    }

    /**
     * timeout and unit are ignored.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connected = wearable;
        return new ConnectionResult(wearable ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        // Unlike Play services, a callback registered on a client that is already connected is not
        // called with onConnected at once.
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) {
            failedListeners.add(listener);
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }
}
