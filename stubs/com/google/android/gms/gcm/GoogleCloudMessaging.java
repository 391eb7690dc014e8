// Stand-in for Play services' cloud-messaging client GoogleCloudMessaging. There is no messaging
// service here, so registering always fails with an IOException.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public final class GoogleCloudMessaging {
    private GoogleCloudMessaging() {
    }

    /** The client for a context. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Register with sender ids and return the registration id. */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
