// Stand-in for Play services' GoogleApiClient. Play services can't run on this host, so a client
// never connects: connecting reports SERVICE_MISSING to the failure listeners (later, on the main
// thread, as Play services does) and blockingConnect returns that result at once.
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
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GoogleApiClient() {
    }

    /** Connect. */
    public void a() {
        final List<OnConnectionFailedListener> listeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                for (OnConnectionFailedListener listener : listeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    /** Disconnect: drops connection reports not yet delivered. */
    public void b() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Is connected. */
    public boolean c() {
        return false;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
    }

    /** Register connection callbacks: the client never connects, so they are never called. */
    public void a(ConnectionCallbacks listener) {
    }

    /** Unregister connection callbacks. */
    public void b(ConnectionCallbacks listener) {
    }

    /** Register a connection-failed listener. */
    public void a(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) {
            failedListeners.add(listener);
        }
    }

    /** Unregister a connection-failed listener. */
    public void b(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }
}
