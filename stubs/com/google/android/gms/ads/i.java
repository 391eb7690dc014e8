// Stand-in for the obfuscated Play services ads MobileAds: there is no ads SDK to start here.
package com.google.android.gms.ads;

import android.content.Context;

public final class i {
    private i() {
    }

    /** Initialise with an app id. */
    public static void a(Context context, String applicationId) {
    }
}
