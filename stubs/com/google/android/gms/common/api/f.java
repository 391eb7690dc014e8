// Stand-in for the obfuscated Play services API client (GoogleApiClient under its short name).
// Of Play services only the Wearable network runs here: a client with the Wearable API connects
// at once, any other never does.
package com.google.android.gms.common.api;

import android.content.Context;

public class f {

    /** Builder. */
    public static final class a_2 {
        private boolean wearable;

        public a_2(Context context) {
        }

        /** Add an API. */
        public a_2 a(Api api) {
            wearable |= api == com.google.android.gms.wearable.Wearable.API;
            return this;
        }

        /** Build. */
        public f b() {
            return new f(wearable);
        }
    }

    private final boolean wearable;
    private boolean connected;

    private f(boolean wearable) {
        this.wearable = wearable;
    }

    /** Connect. */
    public void e() {
        connected = wearable;
    }

    /** Is connected. */
    public boolean j() {
        return connected;
    }

    /** Is connecting. */
    public boolean k() {
        return false;
    }
}
