// Stand-in for the obfuscated Play services analytics GoogleAnalytics singleton. Nothing is
// tracked here.
package com.google.android.gms.analytics;

import android.content.Context;

public final class d_2 {
    private static d_2 instance;

    private d_2() {
    }

    /** The instance. */
    public static synchronized d_2 a(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    /** Set app opt-out: nothing is tracked either way. */
    public void b(boolean optOut) {
    }
}
