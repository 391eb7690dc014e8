// Stand-in for the obfuscated Play services cloud-messaging client (GoogleCloudMessaging). There
// is no messaging service here, so registering always fails with an IOException.
package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;

public final class a_2 {
    private a_2() {
    }

    /** The client for a context. */
    public static a_2 a(Context context) {
        return new a_2();
    }

    /** Register with a sender id and return the registration id. */
    public String a(String senderId) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
