// Stand-in for the obfuscated Play services API client (GoogleApiClient under its short name).
// Play services can't run on this host, so the client never connects.
package com.google.android.gms.common.api;

import android.content.Context;

public class f {

    /** Builder. */
    public static final class a_2 {
        public a_2(Context context) {
        }

        /** Add an API. */
        public a_2 a(Api api) {
            return this;
        }

        /** Build. */
        public f b() {
            return new f();
        }
    }

    private f() {
    }

    /** Connect: there is no Play services to connect to, so the client stays disconnected. */
    public void e() {
    }

    /** Is connected. */
    public boolean j() {
        return false;
    }

    /** Is connecting. */
    public boolean k() {
        return false;
    }
}
